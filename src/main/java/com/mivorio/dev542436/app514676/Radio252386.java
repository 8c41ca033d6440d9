/*
 * Runs a radio playlist screen: it shows the tracks in a RecyclerView and drives playback through
 * a bound AudioService, with an optional bound AudioCacheService for downloads. The playlist is
 * either built at once from resource arrays in onCreate or loaded and expanded by the
 * Radio252386_PlaylistManager service, whose local broadcasts reach PlaylistManagerReceiver. That
 * receiver pushes each new playlist to the adapter through refreshList and to the audio service
 * through syncServicePlaylist. The audio service reports state, position and title changes by
 * broadcast to AudioServiceReceiver, which updates the buttons, seek bar, time and title views.
 * onStart binds the service and registers the receivers, and onStop undoes both, so all updates
 * arrive only between those two calls.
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
 * Listens to its own control buttons and to the adapter's row taps and context-menu requests, so
 * every user action on the list or the control strip arrives at a method of this class.
 */
public class Radio252386 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Set in audioConnection.onServiceConnected and used as the gate for most playback actions;
     * while it is null, play, pause, stop and the service-side parts of syncing are skipped.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Together with bindPending this stops onStart and playTrack from calling bindService a second
     * time while a bind is already done or in progress.
     */
    private boolean serviceBound = false;
    private static boolean logEnabled = true;
    /**
     * A single static checker shared by all instances; isParentReachable passes it this activity
     * and a fixed style name.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * True when the track resources need the playlist manager to expand them. It chooses between
     * loading and direct building in onCreate, makes onStop save the playlist and makes onRestart
     * reload it, and it survives recreation through the saved bundle.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both the playlist and the service are ready;
     * refreshList and onServiceConnected consume it and reset it to false.
     */
    private boolean autoPlayFirst;
    private boolean retainingConfig;
    /**
     * The refresh action item, kept only when needRefresh is set; while it is null the spinner
     * helpers cannot expand or collapse anything.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * start the spinner later; it is also kept across recreation in the bundle.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean needRefresh;
    /**
     * These three request codes also serve as the context-menu group ids for the ringtone,
     * notification and alarm items, so one value travels from menu item to permission request to
     * result.
     */
    private static final int REQUEST_CODE_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_CODE_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_CODE_ALARM_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Ids for the legacy showDialog API: the finished track-info dialog and the progress dialog
     * shown while the info is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Both hold -1 when no permission flow is running. They carry the ringtone type code and the
     * list row across the permission dialog, the system settings screen and their callbacks.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPosition = -1;
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * One toast is kept and reused so that rapid mode changes replace the shown text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Refreshed from the stored podcast preferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Both colors are overwritten by applyThemeColor, which onCreate calls, before they tint any
     * view.
     */
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * Set when bindService is called and cleared in onStop, so onStart does not bind again while a
     * bind is still pending.
     */
    private boolean bindPending = false;
    private boolean cacheBound;
    /**
     * These flags decide which context-menu items onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; the three ringtone kinds start off and sharing starts
     * on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Cache index file that cacheConnection preloads before it switches the cache service to this
     * screen's own file.
     */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";
    /**
     * Actions and extras for starting AudioCacheService with an intent, used when no cache service
     * is bound to call directly.
     */
    private static final String ACTION_DOWNLOAD = "com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.mivorio.dev542436.app514676.AudioCache.action.DELETE";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev542436.app514676.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev542436.app514676.extra.AUTOPLAY";
    /**
     * The visibility the blink timer applies on its next tick; flipping it on every tick makes the
     * time view blink while playback is paused.
     */
    private boolean textBlinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Each tick shows or hides the time view in turn; it is started when our playlist is paused
     * and stopped when playback resumes, prepares, stops or the screen stops.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(textBlinkOn ? View.VISIBLE : View.INVISIBLE);
                textBlinkOn = !textBlinkOn;
            }
        }
    });
    /**
     * The display rotation recorded when the screen is created.
     */
    private int lastRotation = -1;
    /**
     * Mirrors the text last given to setTrackTitleText even when the title view is missing; it is
     * saved in the bundle and compared with the no_track string before a stopped title is cleared.
     */
    private String statusText;

    /**
     * Track to play once both playlist and service are ready, taken from the launch intent's
     * AutoPlayTrack extra; -1 means none.
     */
    private int pendingTrackIndex = -1;

    /**
     * Registered in onStart for the two result actions that SetRingtoneService broadcasts locally,
     * and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if ("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action)) {
                ;
            }
        }
    }

    /**
     * Receives the playlist manager's results: a loaded or expanded playlist replaces the current
     * one, a missing saved playlist triggers expansion, and an expansion error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev542436.app514676.Radio252386.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, because afterwards the comparison
                // would be made against the new object; a service with no playlist at all also
                // counts as ours.
                boolean ownPlaylist = false;

				/* Does the audio service exist and is it playing our playlist? */
                if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)))
                    ownPlaylist = true;

                // Repeat and shuffle are read from the outgoing playlist so the freshly loaded one
                // keeps the user's choices; with no old playlist repeat falls back to OFF.
                Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // The manager publishes its result through this static holder rather than through
                // the intent.
                Playlist pl = Radio252386_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // The service is synced first so the new playlist takes over the playing
                    // item's index before refreshList may start a pending track from it;
                    // savePlaylist then writes the merged modes back through the manager.
                    syncServicePlaylist();
                    refreshList();
                    savePlaylist();

                    if (ownPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // After the swap, the title, time and buttons are refreshed from the service,
                    // and the blink below resumes if our paused track was already loaded.
                    updateNowPlaying();

                    /* Blink the time display if our playlist is paused */
                    if ((audioService != null) && isOwnPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev542436.app514676.Radio252386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the playlist is rebuilt from the resource
                // arrays; the result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev542436.app514676.Radio252386.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED except that nothing is saved here, since
                // expandPlaylist asks the manager to save after expanding, and the refresh spinner
                // is stopped whether or not a playlist arrived.
                boolean ownPlaylist = false;

				/* Does the audio service exist and is it playing our playlist? */
                if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)))
                    ownPlaylist = true;

                Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist pl = Radio252386_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist();
                    refreshList();

                    if (ownPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshSpinner();
            } else if ("com.mivorio.dev542436.app514676.Radio252386.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev542436.app514676.Radio252386.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The extra holds a PlaylistStatus constant name, and valueOf throws
                // IllegalArgumentException for any other text; only ERROR_EXPANDING needs the
                // spinner hidden, while other errors leave the screen as it is.
                String status = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the current playlist to the audio service without losing the track it plays. If the
     * service holds another object for the same list, the item it is playing is looked up in the
     * new list, first by ID and then by URI, and becomes the current index; the play state is also
     * copied. If the service holds a different list, the method returns without handing anything
     * over. If the service has no playlist, ours is given to it directly.
     */
    private void syncServicePlaylist() {
		/* Does the audio service exist and is it playing our playlist? */
        if ((audioService != null) && (playlist != null)) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // An equal playlist needs no index fix-up, and a playlist that is not the same
                // list is left alone by the return below.
                if (!audioPlaylist.equals(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(playlist))
                        return;
                    // Example: the service reports index 3, but its item 3 is no longer the one
                    // playing, so the playing item is searched for in the new list instead; with
                    // no current item the index becomes -1 and the new list keeps its own index.
                    int playingIndex = audioPlaylist.getCurrentIndex();
                    /* Continue with the item the service is currently playing */
                    if ((playingIndex == -1) || !AudioItem.areSame(audioPlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playingIndex = playlist.indexOf(currentItem);
							/* If no ID matched, try using URI */
                            if (playingIndex == -1)
                                playingIndex = playlist.indexOfUri(currentItem.uri);
                        } else {
                            playingIndex = -1;
                        }
                    }
                    // An index of -1 fails isValidIndex, so an item that is missing from the new
                    // list leaves its current index unchanged.
                    if (playlist.isValidIndex(playingIndex))
                        playlist.setCurrentIndex(playingIndex);
                }
				/* Make the new playlist use the same play state */
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Asks for WRITE_EXTERNAL_STORAGE before a track is set as a ringtone, notification sound or
     * alarm. The request code and row are kept in pendingPermissionRequest and pendingPosition so
     * onRequestPermissionsResult can finish the job. If permission is already granted, the
     * matching setAsRingtone call runs at once and the pending state is cleared.
     */
    private void requestRingtonePermission(int request, final int contextPosition) {
        pendingPermissionRequest = request;
        pendingPosition = contextPosition;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission. Should we explain to the user why?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show a dialog explaining the reason for the request and then
                // request again
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    // showConfirmDialog passes this same listener to both buttons, so the switch
                    // tells OK, which asks again, from Cancel, which drops the pending request.
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionRequest equals request here, so the result
                                // comes back with the same code and onRequestPermissionsResult
                                // picks the matching ringtone type.
                                ActivityCompat.requestPermissions(Radio252386.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPosition = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), onClick, onCancel);
            } else {
                // no explanation needed, request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        request);
            }
        } else {
            // permission already granted.
            switch (request) {
                case REQUEST_CODE_RINGTONE_PERMISSION:
                    setAsRingtone(contextPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATION_PERMISSION:
                    setAsRingtone(contextPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARM_PERMISSION:
                    setAsRingtone(contextPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid row, that the item is not a
     * live stream, and phone capability for the TYPE_RINGTONE case; the first failing check shows
     * its own toast. Notification and alarm sounds need no phone. When all checks pass,
     * SetRingtoneService gets the item, the playlist folder and the type, and its outcome comes
     * back by broadcast.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null) {
                    /* We can't set the ringtone to online streams */
                    if (item.type.isLiveStream()) {
                        // getRingtoneTypeName throws for any other type, but the callers pass only
                        // the three RingtoneManager types.
                        CharSequence text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                    /* If the device has no phone capability, we can't set the phone ringtone, only the notification sound */
                    else if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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
            CharSequence text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to read the saved JSON playlist if it is no older than maxAgeMs;
     * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252386.PlaylistManager.action.LOAD", null, this, Radio252386_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252386_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * True only while a cache service is bound and the URI is non-empty and its cache path exists
     * as a file; a null or empty URI gives false without touching the file system.
     */
    private boolean isCachedFile(String uri) {
        return (cacheService != null) && (uri != null) && (uri.length() > 0) && (new File(cacheService.getCachePath(uri))).exists();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the audio service's broadcasts to this screen. Every broadcast is ignored unless the
     * service holds our playlist, so playback started by another screen cannot change these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isOwnPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState constant name; Enum.valueOf throws for
                // anything else, including null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is loading, so the title is taken from the service, the pause
                    // button is shown, any blinking stops and the bar and time restart from zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        if ((blinkTimer != null) && (timeCurrentView != null)) {
                            // Stop blinking
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        /* Set the seek bar to 0 */
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlaying();
                        updateControlButtons(true);
                        if ((blinkTimer != null) && (timeCurrentView != null)) {
                            // Stop blinking
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the blink; the blink is stopped
                    // again by Preparing, Playing or Stopped.
                    case Paused:
                        updateControlButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    // The seek bar reference is cleared in onStop, so it is looked up again here
                    // before being reset. The title is blanked unless it already shows the
                    // no_track text.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updateControlButtons(false);
                        if ((blinkTimer != null) && (timeCurrentView != null)) {
                            // Stop blinking
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so the adapter can show which item plays;
                // recyclerView is set in onCreate before any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
                int currentPos;
                if (seekBar != null) {
                    // A missing extra reads as 0. The same value serves as both the bar progress
                    // and the seconds for formatTime.
                    currentPos = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPos);
                    setTimeText(formatTime(currentPos));
                } else {
                    currentPos = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(currentPos));
                }
            } else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no_track string. If the service is stopped,
                // any other text is replaced by an empty title unless the title already shows
                // no_track; for example a stopped service sending a track name leaves the title
                // blank.
                String newText = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                if ((newText == null) || (newText.length() == 0)) {
                    newText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        newText = "";
                }
                setTrackTitleText(newText);
            } else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line; a missing message leaves the title as it
                // was.
                String text = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitleText(text);
                }
            }
        }
    }

    /**
     * App-wide named preferences that hold the REPEAT_MODE and PLAYLIST_MODE choices, kept apart
     * from the activity-private preferences used for list scroll and play state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Falls back from the current playlist's mode to the service's mode, and then to SEQUENTIAL
     * when neither exists; a playlist whose shuffleMode is null returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Gives the text radio_event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * On connection, the screen takes over the service: our playlist is adopted or given to the
     * service, and any pending or first-track autoplay is started.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder carries the service in its serviceRef field; serviceBound is set only
            // after the field is assigned so later checks see both together.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            /* Blink the time display if our playlist is paused */
            if ((audioService != null) && isOwnPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }
            // If the service already plays the same list, its object is adopted so our index and
            // play state match what is playing; if the service is empty, ours is given to it. A
            // service playing a different non-empty list is left as it is.
            if ((playlist != null) && (audioService != null)) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if ((audioPlaylist != null) && (audioPlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
						/* Adopt the audio player's playlist in this mode, if it's our playlist */
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioPlaylist);
                    }
                } else {
					/* The audio player had no playlist, so give it ours */
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                /* If we had a pending track, play it now */
                if (pendingTrackIndex >= 0) {
                    playTrack(pendingTrackIndex);
                    pendingTrackIndex = -1;
                    autoPlayFirst = false;
                } else {
                    if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last value until onDestroy.
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On connection the shared cache index is preloaded first and then the service is switched to
     * this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.preload(CACHE_FILE_NAME);
            cacheService.switchTo("Radio252386_cache.dat");
        }

        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Selects the row in the playlist, then starts the AudioService play action with TRACK_INDEX.
     * The item is read through the adapter, so the index must be a valid adapter row. Nothing is
     * sent while the service is unbound or the row has no item, though the playlist index has
     * already moved.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem) adapter.getItem(trackIndex);
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing the cached title view makes the next updateNowPlaying call
            // setTrackTitleText again, so the new track's title replaces the old one.
            trackTitleView = null;
            // If the service is not bound yet, the play intent is also used to bind, and
            // onServiceConnected then refreshes the screen; bindPending stops onStart from binding
            // a second time.
            if (!serviceBound) {
                bindPending = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Positions from the service and its broadcasts are treated as whole seconds.
     */
    private static String formatTime(int seconds) {
        return TimeFormatter.format(seconds);
    }

    /**
     * The time view is looked up once and cached; it is cleared again only in onStop, and text is
     * dropped if the layout has no such view.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the bundle and the
     * stopped-state checks still see the latest text.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Builds the share and now-playing line: the title plus the non-empty parts of artist, album
     * and year in brackets, followed by the URI for remote items. Example: title Song, artist A,
     * no album, year 1999 gives Song (A, 1999). Without a title the URI alone is used, and a null
     * item leaves the part empty; the result is always passed through the listening_to format
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                // Append artist, album and year when available
                boolean includeArtist = (item.artist != null) && (item.artist.length() > 0);
                boolean includeAlbum = (item.album != null) && (item.album.length() > 0);
                boolean includeYear = (item.year != null) && (item.year.length() > 0);

                // Commas go only between parts that exist, so album and year alone give Song
                // (Album, 1999), and year alone gives Song (1999).
                if (includeArtist || includeAlbum || includeYear) {
                    String text = title + " (";
                    if (includeArtist) {
                        text = text + item.artist;
                        if (includeAlbum) {
                            text = text + ", " + item.album;
                        }
                        if (includeYear) {
                            text = text + ", " + item.year;
                        }
                    } else if (includeAlbum) {
                        text = text + item.album;
                        if (includeYear) {
                            text = text + ", " + item.year;
                        }
                    } else if (includeYear) {
                        text = text + item.year;
                    }
                    title = text + ")";
                }

                // Remote items add their address after a space, so a shared text also says where
                // the stream is.
                if (item.isRemote()) {
                    nowPlaying = ((title.length() > 0) ? title + " " : title) + item.uri;
                } else {
                    nowPlaying = title;
                }
            } else {
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * The same click listener serves both OK and Cancel, so callers must check which button was
     * pressed; dismissing with back or a touch outside goes to onCancel instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onOk, DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onOk)
                .setNegativeButton(android.R.string.cancel, onOk)
                .setOnCancelListener(onCancel)
                .create().show();
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. An empty
     * playlist with this screen's name, modes and owner is first stored as the manager's current
     * playlist, and then the EXPAND action is started with the four resource array ids and the
     * JSON file name, asking the manager to save once it is done. The result comes back as
     * PLAYLIST_EXPANDED or ERROR, and either one hides the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252386.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio252386_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio252386/radio_playlist_42";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        // Repeat starts OFF here, but PlaylistManagerReceiver copies the previous playlist's
        // repeat mode onto the expanded result.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio252386_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252386_track_files);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252386_track_titles);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252386_track_descriptions);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252386_track_types);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252386_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * If the options menu does not exist yet, the request is only recorded in progressWhenReady
     * and onCreateOptionsMenu starts the spinner once the refresh item is available.
     */
    private void showRefreshSpinner() {
        boolean menuExists = (refreshMenuItem != null);
        if (menuExists)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        progressWhenReady = !menuExists;
    }

    /**
     * Also clears any recorded request, so a menu created later does not start a spinner for a
     * finished expansion.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * Puts the current playlist into the list: the adapter is created on the first call and given
     * the new playlist after that, and then the saved scroll position is restored. With a bound
     * service, a pending track or first-track autoplay starts only if the service is stopped, or
     * paused on another playlist, so playback in progress is never taken over. The pending index
     * is dropped even when nothing plays; without a service both requests wait for
     * onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252386));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListScroll();

        if ((playlist != null) && (audioService != null)) {
            if (pendingTrackIndex >= 0) {
                // Play the pending track if the service is stopped, or paused on another playlist
                boolean isOwnPlaylistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isOwnPlaylistLoaded)) {
                    playTrack(pendingTrackIndex);
                }
                pendingTrackIndex = -1;
            } else if (autoPlayFirst) {
                // Play the first track if the service is stopped, or paused on another playlist
                boolean isOwnPlaylistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isOwnPlaylistLoaded)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Binds the audio service and registers the three local receivers for the visible lifetime of
     * the screen. The null checks let each start pair with the matching onStop, which unregisters
     * the receivers and sets them back to null.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;
            // The bind intent carries the START action and player type 3, the value used
            // everywhere on this screen.
            Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
            // Only local broadcasts sent through LocalBroadcastManager reach these receivers.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252386.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252386.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252386.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252386.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Does nothing until the service connection completes; onServiceConnected calls it again.
        updateNowPlaying();
    }

    /**
     * Scrolls to the row saved by saveListState under listIndex in the activity-private
     * preferences, or to the top when none is stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int lastIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(lastIndex);
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION saved as 0, and, when there is a
     * playlist, its play state name and current index. playerState must not be null for name() to
     * work. commit writes synchronously before onPause returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION)
                firstItem = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);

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
     * Means that our playlist is loaded in the service, in any play state, not that audio is
     * sounding.
     */
    private boolean isOwnPlaylistPlaying() {

		/* Does the audio service exist and is it playing our playlist? */
        return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the check
     * always passes there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Refreshes the control strip from the service, but only while the service holds our playlist.
     * The title is fetched only when the title view has not been looked up yet, such as after
     * onStop or playTrack. A position of -1 shows 0:00. While playing, the position updater is
     * re-posted for one second later, after removing any earlier post so only one update loop
     * runs.
     */
    private void updateNowPlaying() {
        if ((audioService != null) && isOwnPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null)
                    setTrackTitleText(audioService.getNowPlayingText());
                int currentPos = audioService.getPosition();
                String formatted = (currentPos != -1) ? formatTime(currentPos) : "0:00";
                setTimeText(formatted);
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.removeCallbacks(positionUpdater);
                    timeCurrentView.postDelayed(positionUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updateControlButtons(audioService.isPlaying());
        }
    }

    /**
     * Polls the service once a second and re-posts itself only while the service is playing, so
     * the loop ends on its own after a pause or stop and the next updateNowPlaying restarts it.
     */
    private final Runnable positionUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getPosition();
                    String formatted;
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        formatted = formatTime(currentPos);
                        setTimeText(formatted);
                    } else {
                        // A -1 position is passed to the seek bar as it stands, while the time
                        // text falls back to 0:00.
                        seekBar.setProgress(currentPos);
                        formatted = "0:00";
                        setTimeText(formatted);
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                } else {
                    int currentPos = audioService.getPosition();
                    String formatted;
                    if (currentPos != -1) {
                        formatted = formatTime(currentPos);
                        setTimeText(formatted);
                    } else {
                        formatted = "0:00";
                        setTimeText(formatted);
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Only the first grant result is checked, and an empty array means the request was cancelled.
     * The pending request and row are cleared on every path, including unknown codes passed to the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_NOTIFICATION_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CODE_ALARM_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingPosition = -1;
    }

    /**
     * Applies the mode to the service and the playlist at once, then stores it under REPEAT_MODE.
     * The options menu passes null to skip the toast, while the repeat button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        /* Set the repeat mode on the playlist and the audio service now */
        if (audioService != null)
            audioService.setRepeatMode(newMode);
        if (playlist != null)
            playlist.repeatMode = newMode;

        /* Save the pref */
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        /* Show the toast message */
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Sets the mode on our playlist and also on whatever playlist the service holds, even if that
     * belongs to another screen, then stores it under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        /* Set the shuffle mode on our playlist and the service's playlist */
        if (playlist != null)
            playlist.shuffleMode = newMode;
        Playlist audService = (audioService != null) ? audioService.getPlaylist() : null;
        if (audService != null)
            audService.shuffleMode = newMode;

        /* Save the pref */
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        /* Show the toast message */
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Empty or null messages are ignored; otherwise the one shared toast is created on first use
     * and its text replaced.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A missing telephony manager counts as a phone being present, so only a device reporting
     * PHONE_TYPE_NONE is treated as having no phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The playing flag counts only when the service holds our playlist, so another screen's
     * playback shows the play button here. Play and pause are switched between VISIBLE and GONE so
     * exactly one of them shows; the stop button is not changed.
     */
    private void updateControlButtons(boolean playing) {
        playing = playing && isOwnPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * A color of -1 means none was supplied, so the toolbar theme's text color is used; if the
     * theme attribute is missing, the earlier primary color stays. The accent is then taken from
     * the toolbar theme with primaryColor as its fallback. The play, pause and stop icons and the
     * title and time text are tinted with the primary color.
     */
    private void applyThemeColor(int color) {
        if (color != -1) {
            primaryColor = color;
        } else {
            int basicTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (basicTheme != 0)
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, basicTheme));
        }

        // Derive the accent color from the toolbar theme
        accentColor = primaryColor;
        int basicTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (basicTheme != 0)
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, basicTheme), primaryColor);

        ImageView playButton = (ImageView) (findViewById(R.id.play));
        if (playButton != null)
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView) (findViewById(R.id.pause));
        if (pauseButton != null)
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView titleText = (TextView) (findViewById(R.id.track_title));
        if (titleText != null)
            titleText.setTextColor(primaryColor);

        TextView timeText = (TextView) (findViewById(R.id.time_current));
        if (timeText != null)
            timeText.setTextColor(primaryColor);

        ImageView stopButton = (ImageView) (findViewById(R.id.stop));
        if (stopButton != null)
            stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Builds the live-stream track-info dialog from the item and its stream stats. The work is
     * posted to handler so the dialog calls run there even when a fetch callback calls this
     * method. The running task and item are cleared first, so the progress dialog's cancel
     * listener finds nothing left to cancel.
     */
    private void showTrackInfo(final AudioItem item, final StreamStats stats) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // When stats is null or is the StreamStats.empty() reference, only the item
                    // title is used and the stats block stays empty. Otherwise the stream's
                    // current song is added below the title after a blank line.
                    if ((stats != null) && (stats != StreamStats.empty())) {
                        String lineEnd = System.getProperty("line.separator");
                        if (stats.getSongTitle().length() > 0) {
                            trackTitle = item.title + lineEnd + lineEnd + stats.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // A non-zero status is reported as online and zero as offline, followed by
                        // the listener counts and the bitrate on separate lines.
                        String status = getString((stats.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast = status + lineEnd + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineEnd +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineEnd + getString(R.string.metadata_max_listeners, stats.maxListeners) + lineEnd +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackTitle = item.title;
                    }
                    trackShoutcast = shoutcast;
                    // Live streams have no artist, album or year, so those dialog sections are
                    // cleared and hidden.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * URI of the last stream whose info fetch failed with an IO or parse error. It is saved across
     * recreation so that a repeat request for the same stream skips the network and shows the info
     * without stats.
     */
    volatile String lastBadHtml;

    /**
     * True for any non-null URL other than the remembered failing one; a null URL gives false.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Holds -1 until onCreate reads the app's accent color; the share fallback passes it to
     * AppInfo.getAppName.
     */
    int defaultAccentColor = -1;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader cacheLoader;

    /**
     * Scroll offset of the track-info dialog, restored after rotation and reset to 0 whenever new
     * info is shown.
     */
    int trackInfoScrollY;

    /**
     * The text fields the track-info dialog displays; onPrepareDialog hides any section whose text
     * is null or empty, and all of them are kept across recreation in the bundle.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * The fetch in progress, if any; it is cancelled by the progress dialog's cancel listener and
     * by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched; it is saved in the bundle so a recreated screen can
     * resume the fetch.
     */
    AudioItem trackInfoItem;

    /**
     * The inflated track-info layout, filled by onPrepareDialog and read by onSaveInstanceState
     * for the scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog should show its data; onPrepareDialog skips filling when it
     * is false.
     */
    boolean showingTrackInfo;

    /**
     * Sets up the screen in a fixed order: the broadcast manager, which onStart needs; the
     * controls stub, before any buttons are looked up; and the list, before refreshList can set
     * its adapter. It then restores saved state and finally gets a playlist: it waits if the
     * manager is already busy, asks the manager to load an expandable one, or builds a plain one
     * directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio252386_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated control layout keeps its own id instead of taking the
            // stub's.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null)
                musicControls.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultAccentColor == -1)
            defaultAccentColor = AppInfo.getAccentColor(this);

        boolean restoringTrackInfo = false;
        // Restores the track-info dialog fields and the menu flags written by onSaveInstanceState
        // under the same keys.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running also counts as restoring track info, and that makes
            // the playlist load below pass 0 rather than the one-day age.
            restoringTrackInfo = restoringTrackInfo || (trackInfoItem != null);
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitleText(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so a recreated screen does not start
        // the same track again; -1 means no track.
        if (intent != null && savedInstanceState == null) {
            pendingTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // First-track autoplay is turned off on every create.
        autoPlayFirst = false;

        // If the manager is already loading or expanding, nothing new is started; the result
        // reaches PlaylistManagerReceiver once onStart has registered it.
        if (!Radio252386_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio252386_track_types, R.array.Radio252386_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // 1 * 24 * 3600 * 1000 = 86,400,000 ms, one day, which fits in an int and equals
                // the age onRestart uses.
                loadPlaylist(restoringTrackInfo ? 0 : 1 * 24 * 3600 * 1000);
            } else {
                /* Build the playlist from the resource arrays */
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio252386/radio_playlist_42";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio252386_track_files, R.array.Radio252386_track_titles,
                        R.array.Radio252386_track_descriptions, R.array.Radio252386_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = this.getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is worked out again; on recreation it and
            // needRefresh already came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio252386_track_types, R.array.Radio252386_track_files);
                needRefresh = playlistExpandable;
            }

            // A running expansion restarts the spinner, or records the request if the menu does
            // not exist yet.
            if (Radio252386_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
        }
        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColor use the toolbar theme colors until onToolbarSwatchReady
        // supplies real ones.
        applyThemeColor(-1);
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, stops blinking, unbinds the audio service, unregisters
     * the three receivers and stops the position loop. The cached title view and seek bar are
     * dropped so they are looked up again after the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio252386_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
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

        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(positionUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * The manager reads the playlist from its static holder, so the current playlist must be
     * stored there before the SAVE action is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252386.PlaylistManager.action.SAVE", null, this, Radio252386_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252386_playlist.json");
        Radio252386_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private SyncCacheTask syncTask;

    /**
     * Reconciles the cache service's entries with the playlist on a background thread and reports
     * whether anything changed. Cached flags are matched to the files on disk, queued downloads
     * are started when auto-download is on, and the row the service is playing is marked
     * streaming, playing or paused, while other rows left in those states are marked stopped. It
     * reaches the screen through its activity field, and every loop checks isCancelled so onStop's
     * cancel ends it early.
     */
    final class SyncCacheTask extends AsyncTask<Void, Void, Boolean> {
        Radio252386 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            Playlist playlist = activity.playlist;

            if ((playlist != null) && (activity.cacheService != null)) {
                boolean storagePermitted = CacheSettings.isCacheEnabled();
                boolean queuePermitted = CacheSettings.isAutoDownloadEnabled();

                /* If the audio service is playing, make sure the playing item is marked as such */
                if (activity.audioService != null) {
                    boolean playlistMatches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With another screen's playlist in the service, the placeholder item stands
                    // in for the playing item so that no row here is marked as playing.
                    AudioItem playingItem = playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            // Sync the cached flag with whether the file exists
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // With caching disabled, storagePermitted is false and so is
                                    // haveFile, so every cached flag is cleared even if the file
                                    // still exists.
                                    boolean haveFile = storagePermitted && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists();
                                    if (!haveFile) {
                                        activity.cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // A finished download without the cached flag gets the flag if
                                    // its file is present, or goes back to NONE if the file has
                                    // gone; either way the row must be redrawn.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean haveFile = storagePermitted && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists();
                                        if (haveFile) {
                                            activity.cacheService.setFlag(uri, true);
                                        } else {
                                            activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded only when auto-download is on and
                                // the item is downloadable and not a live stream.
                                if (queuePermitted && (state == CacheItem.CacheState.QUEUED)) {
                                    boolean canDlOnline = item.isDownloadable() && !item.type.isLiveStream();
                                    if (canDlOnline)
                                        activity.cacheService.download(item.uri);
                                } else {
                                    if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                        if (!playlistMatches || !isPlayingItem) {
                                            activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // The playing row is marked even when it has no cache entry yet, and a
                            // stopped service leaves the row's state unchanged.
                            if (playlistMatches && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the cached flags and finished downloads
                    // are reconciled; play states and queued downloads are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Sync the cached flag with whether the file exists
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean haveFile = storagePermitted && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists();
                                    if (!haveFile) {
                                        activity.cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean haveFile = storagePermitted && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists();
                                        if (haveFile) {
                                            activity.cacheService.setFlag(uri, true);
                                        } else {
                                            activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService acs = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean redraw) {
            // The list is redrawn only when the task finished uncancelled and reported a change.
            if (!isCancelled() && redraw && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles the control strip and mode buttons. Play, pause and stop go to the service as
     * intents and do nothing while it is unbound. Previous and next go to the service when our
     * playlist is loaded there; otherwise they only move the local playlist's index.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes from the playlist's current index, or from index 0 without a
                    // playlist.
                    playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {

                if (isOwnPlaylistPlaying()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {

                if (isOwnPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL,
                // including null, switches to SEQUENTIAL.
                if (id == R.id.indicator_shuffle) {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                } else if (id == R.id.indicator_repeat) {
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and a missing
                    // playlist or mode counts as OFF.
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
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) from a row being removed, are
     * ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each item carries the row position as its item id and the action as its group id, so
     * onContextItemSelected can tell both apart from the MenuItem alone. Invalid rows get no menu.
     * The ringtone entry also needs phone capability, and the track-info entry appears only for a
     * real item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist == null) || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(REQUEST_CODE_RINGTONE_PERMISSION, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(REQUEST_CODE_NOTIFICATION_PERMISSION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(REQUEST_CODE_ALARM_PERMISSION, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The row comes from the item id and the action from the group id set in
     * onCreateItemContextMenu; NO_POSITION, or an unknown group, goes to the base class. Every
     * handled group returns true even when its own checks made it skip.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == RecyclerView.NO_POSITION)
            return super.onContextItemSelected(menuItem);

        switch (menuItem.getGroupId()) {
            // Track info only stores the item and opens the progress dialog; onPrepareDialog then
            // starts the fetch for trackInfoItem.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        trackInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case REQUEST_CODE_RINGTONE_PERMISSION:
                if (ringtoneAllowed) {
                    // The write-settings grant is checked before the storage permission. Without
                    // it, the settings screen is opened and onActivityResult resumes the same
                    // request with the same row.
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_CODE_RINGTONE_PERMISSION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_RINGTONE_PERMISSION, position);
                    }
                }
                break;

            case REQUEST_CODE_NOTIFICATION_PERMISSION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_CODE_NOTIFICATION_PERMISSION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_PERMISSION, position);
                    }
                }
                break;

            case REQUEST_CODE_ALARM_PERMISSION:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_CODE_ALARM_PERMISSION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_ALARM_PERMISSION, position);
                    }
                }
                break;

            case 4:
                if (shareAllowed) {
                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // The shared text follows the format buildNowPlayingText gives, with
                            // the app name used only if that text comes out empty.
                            String description = buildNowPlayingText(item);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, AppInfo.getAppName(this, defaultAccentColor));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            // Download and then play: the play request is packed into a PendingIntent for
            // AudioService carrying the row, playlist id, manager prefix, title and a second
            // PendingIntent that reloads the saved playlist, so the service can start the track
            // after the download even if this screen is gone. Each PendingIntent gets its own
            // request code from RequestCodes.next so the two stay distinct.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", Radio252386_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);
                        Intent loadIntent = Radio252386_PlaylistManager.createLoadIntent(this, "Radio252386_playlist.json");
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise
                            // AudioCacheService is started with ACTION_DOWNLOAD and the same
                            // autoplay PendingIntent.
                            if (cacheService != null) {
                                cacheService.startDownload(item.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_FROM_URI, item.uri);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                                downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", autoplayIntent);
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

            // Download without playing, for downloadable non-live items only, either through the
            // bound cache service or through an ACTION_DOWNLOAD intent with autoplay off.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(EXTRA_FROM_URI, item.uri);
                            downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(downloadIntent);
                        } else {
                            cacheService.download(item.uri);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one nothing happens.
            case 13:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null)
                        cacheService.cancelDownload(item.uri);
                }
                break;

            // Both of these groups simply play the chosen row.
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only on the row that is current in our playlist while the service
            // holds it, so they cannot touch another row or another screen's playback.
            case 16:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // If the row is playing from our playlist, playback is stopped first; the cache size
            // for the row's URI is then set to 0 when the cache service is bound, and the list is
            // redrawn only if one of these steps ran.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean removed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null)
                            cacheService.setSize(playlist.getUri(position), 0);
                        removed = true;
                    } else if (cacheService != null) {
                        cacheService.setSize(playlist.getUri(position), 0);
                        removed = true;
                    }
                    if (removed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the row's cached file through the bound cache service, or by starting
            // AudioCacheService with ACTION_DELETE when it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent(ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra(EXTRA_FROM_URI, item.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.delete(item.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Handles the options menu. Refresh saves the scroll position before it expands the playlist
     * again. The repeat items need a playlist. Share builds a text and sends it with ACTION_SEND.
     * Items left unhandled fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
        } else if (item.getItemId() == R.id.refresh) {
            saveListState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (item.getItemId() == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (item.getItemId() == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (item.getItemId() == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (item.getItemId() == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (item.getItemId() == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (item.getItemId() == R.id.share) {
            String description = "";
            String title = "";
            AudioItem serviceItem = null;

            // Prefers the service's now-playing text, and appends the URI for web items. Without
            // an active service, our current item is used. If nothing applies, the app text from
            // defaultAccentColor is used.
            if ((audioService != null) && (audioService.hasCurrentTrack())) {
                title = audioService.getNowPlayingText();
                // The no_track placeholder is not shared as a title, so a service without a real
                // title leaves only the URI or the fallback text.
                if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                    description = getString(R.string.listening_to, title);
                }
                serviceItem = audioService.getCurrentItem();
                if ((serviceItem != null) && serviceItem.isRemote()) {
                    if (description.length() > 0)
                        description += " ";
                    description += serviceItem.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != RecyclerView.NO_POSITION)) {
                AudioItem currentItem = playlist.getCurrentItem();
                description = buildNowPlayingText(currentItem);
            }
            if (description.length() == 0) {
                description = getString(R.string.listening_to, AppInfo.getAppName(this, defaultAccentColor));
            }
            Intent intent = null;
            intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, description);
            startActivity(intent);
            handled = true;
        } else if (item.getItemId() == R.id.goto_current_track) {
            // Going to the current track is not offered on this screen; the item only shows a
            // toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Explains, then opens, the system page where the user can let this app change system
     * settings, which is needed to set ringtones. The pending request and row stay set so
     * onActivityResult can continue; Cancel or dismissing the dialog clears them.
     */
    private void requestWriteSettingsPermission(int request, final int contextPosition) {
        pendingPermissionRequest = request;
        pendingPosition = contextPosition;
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // ACTION_MANAGE_WRITE_SETTINGS takes a package: URI naming the app whose
                        // setting is shown.
                        intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPosition = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), onClick, onCancel);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names come from a resource array rather than being fixed
        // here.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252386_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
     * The share item is pinned to the toolbar with its icon or removed, depending on
     * shareMenuShown. The refresh item is kept only when needRefresh is set, and a spinner
     * recorded earlier is started now that the item exists. Otherwise it is removed and its
     * reference cleared, so the spinner helpers do nothing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track-info dialog and menu state that onCreate reads back. The scroll offset is
     * written only while the dialog is showing, so otherwise the restore falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // A fetch still in progress is saved as its item, and onCreate treats that as restoring
        // track info.
        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause clears the
        // mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A running fetch is cancelled so that its callbacks do not try to show or remove dialogs for
     * a destroyed screen.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Creates each dialog once for the legacy showDialog API. The progress dialog's cancel aborts
     * the fetch and removes the dialog so it is built fresh next time. The track-info dialog
     * inflates trackInfoView, which onPrepareDialog fills, and both OK and cancel clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };

                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, onOk)
                        .setOnCancelListener(onCancel).create();
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Runs on every showDialog. For the track-info dialog it fills the title and shows or hides
     * each section's heading, rule and text by whether that field has text. For the progress
     * dialog it starts the fetch that suits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View view;
        TextView textView;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Nothing is filled when the dialog is not meant to be showing data or its view
                // was never inflated.
                if (!showingTrackInfo || (trackInfoView == null))
                    return;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText((trackTitle != null) && (trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));

                view = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                view = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll offset is applied in a post so it runs after layout, once the
                        // description text has its height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = trackInfoItem;
                // Without an item there is nothing to fetch, so the progress dialog is removed in
                // a post that runs after this prepare call returns.
                if (item == null)
                {
                    if (handler != null)
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    break;
                }
                // Live streams fetch stream stats unless this URI last failed with an IO or parse
                // error, in which case the info is shown at once with empty stats.
                if (item.type.isLiveStream()) {
                    boolean needToLoad = isNewBadHtml(item.uri);
                    if (needToLoad) {
                        trackInfoItem = item;
                        StreamInfoTask2.DownloadListener2 streamCallback =
                                new StreamInfoTask2.DownloadListener2() {
                                    @Override
                                    public void onStreamStats(StreamStats stats) {
                                        showTrackInfo(item, stats);
                                    }

                                    @Override
                                    public void onError(String uri, int code) {
                                        // Only IO and parse failures are remembered, so other
                                        // error codes let the next request try the network again.
                                        if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE)
                                            lastBadHtml = uri;
                                        trackInfoTask = null;
                                        trackInfoItem = null;
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Radio252386.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                };
                        StreamInfoTask2 streamTask = new StreamInfoTask2(streamCallback);
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                        break;
                    }
                    showTrackInfo(item, StreamStats.empty());
                    break;
                }
                trackInfoItem = item;
                // Files and assets fetch tag info instead; this listener moves the artist, album
                // and year into the dialog fields and shows the info dialog on handler's thread.
                TrackInfoListener callback =
                        new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // A null info gives empty artist, album and year, which hides
                                // those sections.
                                final String artist = info != null ? info.artist : "", album = info != null ? info.album : "";
                                final String year = info != null ? info.year : "";
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackTitle = item.title;
                                            trackArtist = artist;
                                            trackAlbum = album;
                                            trackYear = year;
                                            trackShoutcast = "";
                                            trackDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                            }
                        };

                // Assets are opened from the playlist folder when it is set and non-empty; for
                // example folder audio and URI a.mp3 give audio/a.mp3.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String audioFolder = playlist != null ? playlist.folder : null;
                        if ((audioFolder != null) && !("".equals(audioFolder)))
                            fileName = audioFolder + "/" + fileName;
                        AssetFileDescriptor fd = getAssets().openFd(fileName);
                        assetTask.execute(fd);
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null)
                            handler.post(new Runnable() {
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                    }
                } else {
                    // Other items are read through StreamInfoTask from their URI.
                    StreamInfoTask fileTask = new StreamInfoTask(callback);
                    trackInfoTask = fileTask;
                    fileTask.execute(item.uri);
                }
                break;
            }
        }
    }

    /**
     * A main color of -1 means no swatch was found, so the control strip keeps its background;
     * applyThemeColor falls back to theme colors in the same way when the accent is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int mainColor, int accentColor) {
        if (mainColor != -1) {
            toolbarColor = mainColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(accentColor);
    }

    private int toolbarColor;

    /**
     * On returning from the write-settings page, a pending ringtone request continues with its
     * saved row if the permission was granted; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingPosition != -1))
                    requestRingtonePermission(pendingPermissionRequest, pendingPosition);
            } else {
                pendingPermissionRequest = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves the list scroll and play state on every pause and clears the mark set when the
     * instance is retained.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * When an expandable playlist's screen comes back, the manager's stored status chooses the
     * next step: EXPANDED expands again, SAVED reloads the file if it is no older than 86,400,000
     * ms, one day, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio252386_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    /**
     * Loads the content ad into the same layout that onCreate used once the base class signals a
     * delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
}
