/*
 * Runs a radio playlist screen. It lists a Playlist in a RecyclerView, drives playback by sending
 * intents to a bound AudioService, and redraws its controls from that service's local broadcasts.
 * The playlist is either built straight from resource arrays or, when those need expanding,
 * loaded, expanded and saved by Radio252401_PlaylistManager, whose broadcasts replace the playlist
 * field and pass it to the service. onStart binds the service and registers the receivers, and
 * onStop saves, unbinds and unregisters them. Row context menus lead to a track info dialog,
 * ringtone setting behind permission checks, sharing and cache commands.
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
 * Acts as the click listener for the player buttons and as both row listeners of PlaylistAdapter.
 * Taps, row clicks and row context menus therefore all arrive in this one object and act on its
 * playlist field.
 */
public class Radio252401
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    @SuppressWarnings("FieldCanBeLocal")
    private static boolean enabled = true;

    /**
     * One checker is shared by every instance. isParentReachable asks it whether the parent screen
     * can be reached under the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Background colour from the toolbar swatch. It is kept only when onToolbarSwatchReady
     * receives a value other than -1, and it is painted onto the music controls panel.
     */
    private int toolbarColor;
    /**
     * -1 marks the accent colour as not yet read. onCreate fills it from AppInfo only while it
     * still holds -1, and the share fallbacks pass it to AppInfo.getAppName.
     */
    int appAccentColor = -1;

    /**
     * Set only by cacheServiceConnection and null until that connects. While it is null, the
     * download and delete menu commands start AudioCacheService with an intent instead of calling
     * it.
     */
    private AudioCacheService audioCacheService;

    /**
     * Last text handed to setTrackTitle. It is kept even when the title view is missing, so it can
     * be saved in instance state and compared against the no_track string by the broadcast
     * handlers.
     */
    private String statusText;

    /**
     * Pending sound request. The code is 1 for ringtone, 2 for notification sound and 3 for alarm,
     * matching the context menu groups, and the index is the row position. Both stay set while the
     * settings screen or a permission dialog is open, and they are reset to -1 on every finish or
     * cancel path.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Set and cleared only by cacheServiceConnection.
     */
    private boolean cacheServiceBound;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so each new message replaces the text of the one being
     * shown instead of creating another toast.
     */
    private Toast toast = null;

    /**
     * True when the track resources describe a playlist that Radio252401_PlaylistManager must
     * expand. It picks between loading and building in onCreate, and it gates the save in onStop
     * and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both the service and the playlist are present.
     * onServiceConnected and refreshPlaylistView consume it, and onCreate resets it to false.
     */
    private boolean pendingAutoPlay;


    /**
     * Receivers are created and registered in onStart, then unregistered and set to null in
     * onStop. The null checks in onStart keep a receiver from being registered twice.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set true while the activity hands over a non-configuration instance, and reset to false in
     * onPause.
     */
    private boolean retainingConfig;

    /**
     * The recycler and its layout manager are created in onCreate. saveListPosition and
     * restoreListPosition read and scroll this layout manager.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Taken from the ServiceBinder on connect and cleared in onDestroy. A disconnect only clears
     * serviceBound, so every use checks this reference for null separately.
     */
    private AudioService audioService;

    private ImageButton playButton, pauseButton, stopButton;
    private TextView trackTitleView, timeCurrentView;

    /**
     * Both colours start at a fixed default and are replaced by applyThemeColor, either from the
     * toolbar theme or from the swatch colour.
     */
    private int textColor = -0x20000001;
    private int tintColor = -0x20000001;

    /**
     * Background cache reconciliation task, cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Looked up lazily, only by the Stopped state handler, and cleared in onStop. When it is null,
     * the progress code updates the time text alone.
     */
    private SeekBar seekBar;

    /**
     * serviceBound says a connection is live; serviceBinding says a bindService call has been
     * made. onStart binds only when both are false, so a second bind is not issued while one is
     * pending, and onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches for the row context menu. By default only the share entry and the share
     * action bar item are on; the ringtone, notification and alarm entries stay hidden while their
     * flags are false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Current phase of the paused-state blink. Each timer tick shows the time view when this is
     * true and hides it when false, then flips the value.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that constructs the activity. Work posted here from metadata callbacks
     * therefore runs on the UI thread, where the dialogs and fields are touched.
     */
    private final Handler handler = new Handler();
    /**
     * Blinks the elapsed time while playback is paused. The Preparing, Stopped and Playing
     * handlers stop the timer and force the view visible, so it never stays hidden after a pause
     * ends.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Self-rescheduling progress tick. It reads the service position, shows it, and posts itself
     * again one second later only while the service reports playing, so the chain ends on its own
     * after a pause or stop. A position of -1 means there is no position and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else
                {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Rotation of the default display as read in onCreate; it is -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start. -1
     * means none, and it is reset to -1 once used, so it plays at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * The activity's list of stations. Manager broadcasts replace it, and onServiceConnected may
     * swap it for the service's own instance so both sides share one current index and state.
     */
    private Playlist playlist;

    private TrackInfoLoader trackInfoLoader = null;

    /**
     * Connection to the playback service. On connect it stores the service, redraws the controls,
     * restarts the blink if this playlist is paused, reconciles the two playlists, and then
     * performs any requested auto play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlists are reconciled, so it reflects whatever the service
            // already plays. syncPlaybackUi does nothing unless the service holds this playlist.
            syncPlaybackUi();

            if ((audioService != null) &&
                    isPlayingThisPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                // A non-empty service playlist that is the same logical playlist wins: the
                // activity adopts that instance and points the adapter at it, keeping the current
                // track and state. A non-empty service playlist for a different list is left
                // alone, so another screen's playback carries on.
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList != null) && (serviceList.size() != 0))
                {
                    if (playlist.isSamePlaylist(serviceList))
                    {
                        playlist = serviceList;
                        // Player type 3 is written on every hand-over in this class and matches
                        // the PLAYER_TYPE extra sent with play intents. Auto play is switched off
                        // so that attaching the list does not start sound.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else
                {
                    // An empty or missing service playlist is replaced with this activity's list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Play specific track if requested
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    // Both requests are cleared after one use, so a later reconnect does not
                    // restart a track. An explicit index takes priority over playing the first
                    // track.
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                // Play first track if requested
                else if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared here; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.preload("audio_cache.dat");
            audioCacheService.switchTo("Radio252401_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // trackInfoLoader is dropped whenever the cache service disconnects.
            trackInfoLoader = null;
        }
    };

    /**
     * Finds and caches the elapsed-time view on first use. onStop does not clear this cache, and a
     * missing view makes the call a no-op.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Stores the text in statusText before touching the view, so the text survives for saving even
     * when the layout has no title view. onStop and playTrack drop the view reference, which makes
     * syncPlaybackUi rewrite the title.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Resolves the shuffle mode from the activity's playlist first, then from the service, and
     * falls back to SEQUENTIAL. When a playlist exists, its value is returned as is, even if that
     * value is null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be one
     * object. It then stores the enum name under PLAYLIST_MODE in the player preferences and shows
     * the message when one is given. commit writes synchronously, so the value is stored before
     * the call returns.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Set shuffle mode on current playlist
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }

        // Set shuffle mode on audio service playlist if available
        Playlist stationPlaylist = null;
        if (audioService != null)
        {
            stationPlaylist = audioService.getPlaylist();
        }
        if (stationPlaylist != null)
        {
            stationPlaylist.shuffleMode = shuffleMode;
        }

        // Store shuffle mode in preferences
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Display message if available
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Named preferences file for player settings. It is separate from the activity-private file
     * that getPreferences uses for the list position.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Null or empty messages are ignored. Otherwise the shared Toast is created once with empty
     * text and then reused.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Same pattern as setPlaylistMode, applied to the repeat mode: the service is told first, then
     * the playlist, and the name is stored under REPEAT_MODE. The menu actions pass null, so no
     * toast appears for them.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument. Cancelling
     * by back press or an outside touch goes to cancelListener instead, so callers must reset
     * their pending state in both places.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows exactly one of the play and pause buttons. Playing counts only when the service is on
     * this playlist, so if another screen's list is playing, the play button is shown here. Both
     * buttons are looked up lazily and skipped when absent.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlaying = (playing && isPlayingThisPlaylist());
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * URL of the last stream whose statistics fetch failed with an IO or parse error; it is saved
     * and restored in instance state. Declared volatile, so a write made on any thread is seen by
     * later reads.
     */
    private volatile String lastBadUrl;

    /**
     * True for a non-null URL that differs from the last failed one. A repeat request for a stream
     * known to fail therefore skips the fetch and shows the track info with empty statistics.
     */
    private boolean isNewUrl(String url)
    {
        return (url != null) && (!url.equals(lastBadUrl));
    }

    /**
     * Asks the user to allow writing system settings, storing the request first. OK opens the
     * system write-settings screen for this package with request code 50, and onActivityResult
     * picks the flow up from there. Cancel or back press clears the pending request.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Last check before setting a sound. If storage write permission is missing, it either shows a
     * rationale dialog whose OK asks for the permission, or asks directly. The answer arrives in
     * onRequestPermissionsResult under the same request code, which is why the pending values are
     * stored first. If permission is already granted, the sound is set at once.
     */
    private void checkStoragePermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        // Check storage permissions
        if (ContextCompat.checkSelfPermission(Radio252401.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // Explain why the permission is needed before asking again
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Uses the stored pendingRequestCode, which holds the code passed into
                            // this call for as long as the dialog is open.
                            ActivityCompat.requestPermissions(Radio252401.this,
                                    new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    },
                                    pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });

                // The pending values stay set, because the dialog or the permission result now
                // owns them.
                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    requestCode);
            return;
        }

        // Map the request code to the ringtone type.
        switch (requestCode)
        {
        // Codes 1, 2 and 3 select ringtone, notification and alarm; any other code sets nothing.
        // Either way, the pending request is cleared below because this path has finished
        // synchronously.
        case 1:
            setItemAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setItemAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setItemAsRingtone(index, RingtoneManager.TYPE_ALARM);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Plays the row at index. The playlist cursor moves even when nothing can play. The item is
     * fetched through the adapter, and with no item or no service the call stops there. Otherwise
     * the list is handed to the service and a play intent carrying TRACK_INDEX is started, which
     * keeps the service running beyond the binding.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = (AudioItem)adapter.getItem(index);
        }

        // Bail if no audio item or service unavailable
        if (item == null || audioService == null)
        {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", index);
        startService(serviceIntent);
        // Clearing the cached title view makes the next syncPlaybackUi rewrite the title from the
        // service, since that method sets the title only while this reference is null.
        trackTitleView = null;

        // Bind to service if not already bound. System will start service.
        if (!serviceBound)
        {
            // Marks a bind in flight so onStart does not bind again; onServiceConnected then
            // redraws the controls.
            serviceBinding = true;
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            syncPlaybackUi();
        }
    }

    /**
     * True only when the service exists, this activity has a playlist, and the service's playlist
     * is the same logical playlist. The broadcast handlers, the button state and syncPlaybackUi
     * are all gated by it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return ((audioService != null)
                && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the service's current
     * track. When the service holds a different instance of the same logical playlist, the current
     * index is carried over. When it holds another logical playlist, nothing is changed and the
     * method returns. The player state is copied from the service before the hand-over.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // The callers have already stored newPlaylist in the playlist field, so this
                // compares the service's list with the new one.
                if (!servicePlaylist.equals(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // Carry the service's current track over to the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The stored index is trusted only if the item at it is still the one the
                    // service is playing. Otherwise the current item is searched for in the new
                    // list, first by item and then by URI. For example, a track that moved from
                    // index 4 to index 6 after a reload is found at 6. With no current item, the
                    // index becomes -1.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Background pass that reconciles each playlist item with the cache service's entry for it. It
     * drops cached flags whose files are gone, settles DOWNLOADED entries, starts queued downloads
     * when prefetching, and marks the current track's play state. It returns whether anything
     * changed, so onPostExecute can redraw the list. The activity field must be set before
     * execute, because every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
    {
        Radio252401 activity;

        @Override
        protected final Boolean doInBackground(Object[] params)
        {
            boolean playlistModified = false;

            // Sync cache with audio items
            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                // Read once per run. With caching disabled, every file check below counts the file
                // as missing.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean prefetchEnabled = CacheSettings.isAutoDownloadEnabled();

                // Update listing status or remove listing for any deleted files.
                if (activity.audioService != null)
                {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands for no current item when the service is on another
                    // playlist, so isSameAs matches no row.
                    AudioItem currentlyPlaying = (playingThisPlaylist) ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++)
                    {
                        // Cancellation is checked per item, so the cancel in onStop ends the loop
                        // at the next row.
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        String sourceUri = item.uri;
                        boolean current = item.isSameAs(currentlyPlaying);

                        // Sync internal cache item with audio item / playlist.
                        if (activity.audioCacheService.hasEntry(sourceUri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(sourceUri);

                            // If audio item marked as cached, verify that cached file still exists.
                            if (cacheItem.cached)
                            {
                                // A file counts as present only with caching on, a non-empty file
                                // name, and an existing file at the service's cache path. A
                                // missing file clears the cached flag.
                                boolean exists = (cacheEnabled) &&
                                        (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                if (!exists)
                                {
                                    // Set cached to false on item.
                                    activity.audioCacheService.setFlag(sourceUri, false);
                                    playlistModified = true;
                                }
                            }

                            // Else check cache item state.
                            else
                            {
                                // If marked as downloaded, verify that downloaded file exists.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download is settled either way: an existing file
                                    // becomes a cached entry, and a missing one goes back to NONE.
                                    boolean exists = (cacheEnabled) &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (exists)
                                    {
                                        // Mark item as cached and remove any cache item.
                                        activity.audioCacheService.setFlag(sourceUri, true);
                                    }
                                    else
                                    {
                                        // Reset cache state to NONE
                                        activity.audioCacheService.setState(sourceUri, CacheItem.CacheState.NONE);
                                    }
                                    playlistModified = true;
                                }
                            }

                            // With prefetch on, a QUEUED entry is downloaded now unless the item
                            // cannot be downloaded or is a live stream. Otherwise, a PLAYING or
                            // STREAMING entry that is not the service's current track in this list
                            // is set to STOPPED.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // If pre-fetching, fetch next queued.
                            if (prefetchEnabled && (cacheState == CacheItem.CacheState.QUEUED))
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }

                            // Else sync other item states to listing info / current mode.
                            else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!playingThisPlaylist || !current))
                            {
                                // If item is marked as playing or streaming but not so in listing
                                // or audio service, stop playing on item.
                                activity.audioCacheService.setState(sourceUri, CacheItem.CacheState.STOPPED);

                                playlistModified = true;
                            }
                        }

                        // Notify cache service of current track playing state.
                        if (playingThisPlaylist && current)
                        {
                            // Only the row the service is playing from this list gets a live
                            // state: STREAMING or PLAYING while playing, and PAUSED while paused.
                            // A stopped current track is not touched here.
                            if (activity.audioService.isPlaying())
                            {
                                // Notify cache service currently streaming item
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setState(sourceUri, CacheItem.CacheState.STREAMING);

                                    playlistModified = true;
                                }
                                // or playing item.
                                else
                                {
                                    activity.audioCacheService.setState(sourceUri, CacheItem.CacheState.PLAYING);

                                    playlistModified = true;
                                }
                            }
                            else if (activity.audioService.isPaused())
                            {
                                // Notify cache service paused item
                                activity.audioCacheService.setState(sourceUri, CacheItem.CacheState.PAUSED);

                                playlistModified = true;
                            }
                        }
                    } // End loop to sync all tracks in playlist.
                }
                else
                {
                    // Without a playback service, only the file checks run and play states are
                    // left as they are.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        String sourceUri = item.uri;

                        // Sync internal cache item with audio item.
                        if (activity.audioCacheService.hasEntry(sourceUri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(sourceUri);

                            // If audio item marked as cached, verify that cached file still exists.
                            if (cacheItem.cached)
                            {
                                boolean exists = (cacheEnabled) &&
                                        (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                if (!exists)
                                {
                                    // Set cached to false on audio item
                                    activity.audioCacheService.setFlag(sourceUri, false);
                                    playlistModified = true;
                                }
                            }

                            // Else check cache item state.
                            else
                            {
                                // if marked as downloaded, verify that downloaded file exists.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean exists = (cacheEnabled) &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (exists)
                                    {
                                        // Mark audio item as cached and remove cache item
                                        activity.audioCacheService.setFlag(sourceUri, true);
                                    }
                                    else
                                    {
                                        // Reset cache state to NONE
                                        activity.audioCacheService.setState(sourceUri, CacheItem.CacheState.NONE);
                                    }
                                    playlistModified = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return playlistModified;
        }

        @Override
        protected final void onPostExecute(Boolean playlistModified)
        {
            // A cancelled run leaves the list alone. Otherwise the whole list is redrawn, but only
            // when an entry changed.
            if (isCancelled())
            {
                return;
            }

            if (playlistModified && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Redraws the controls from the service, but only when it is playing this playlist. The title
     * is refreshed only when the title view reference has been cleared, the time shows the current
     * position or 0:00, and the one-second progress chain is restarted while playing.
     */
    private void syncPlaybackUi()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            // Update status / progress text
            if (audioService.hasCurrentTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentSeekPosition = audioService.getPosition();
                setTimeText((currentSeekPosition != -1) ? TimeFormatter.format(currentSeekPosition) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    // Removing before posting keeps a single progress chain. Two chains would each
                    // post every second, and the time would update twice as often.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            // Update play/pause buttons
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * refreshItem is the action bar refresh item, null until the menu exists or while refresh is
     * hidden. startProgressPending remembers a request to show progress made before the menu
     * existed. needRefresh says whether the refresh item belongs in the menu at all. Both flags
     * are saved across recreation.
     */
    private MenuItem refreshItem;
    private boolean startProgressPending;
    private boolean needRefresh;

    /**
     * Expands the refresh action view as a busy indicator. When the menu is not built yet, it
     * records the request so onCreateOptionsMenu can show it.
     */
    private void showRefreshAction()
    {
        startProgressPending = (refreshItem == null);
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Collapses the indicator and clears any pending request. It is called when expanding finishes
     * or fails, and from onStop.
     */
    private void hideRefreshAction()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from resources. A fresh playlist with this
     * screen's name and modes is placed in the manager's static slot. The intent names the four
     * resource arrays and the file to save, and SAVE_AFTER_EXPANDING writes the file once
     * expanded. The result returns as a PLAYLIST_EXPANDED or ERROR broadcast, and the busy
     * indicator stays up until then.
     */
    private void expandPlaylist()
    {
        Intent serviceIntent = new Intent("com.mivorio.dev542436.app514676.Radio252401.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio252401_PlaylistManager.class);

        // Set static playlist for service to work on.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The name joins the class name and the playlist key into "Radio252401/radio_playlist_52".
        // onCreate uses the same string for the list it builds directly.
        expander.name = "Radio252401" + "/" + "radio_playlist_52";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        // Repeat starts OFF here; the broadcast handlers copy the previous repeat mode onto the
        // result.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio252401_PlaylistManager.setCurrentPlaylist(expander.build());

        // Include resources to expand and save.
        serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252401_track_files);
        serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252401_track_titles);
        serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252401_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252401_track_types);
        serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252401_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        showRefreshAction();
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing a maximum age in
     * milliseconds. A PLAYLIST_LOADED broadcast installs the result, and PLAYLIST_NOT_LOADED falls
     * back to expandPlaylist.
     */
    private void scheduleLoadPlaylist(long maxAgeMillis)
    {
        Intent serviceIntent = new Intent("com.mivorio.dev542436.app514676.Radio252401.PlaylistManager.action.LOAD",
                null,
                this,
                Radio252401_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252401_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * The playlist goes into the manager's static slot before the SAVE intent starts, because the
     * intent itself carries only the file name.
     */
    private void savePlaylist()
    {
        Intent serviceIntent = new Intent("com.mivorio.dev542436.app514676.Radio252401.PlaylistManager.action.SAVE",
                null,
                this,
                Radio252401_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252401_playlist.json");
        Radio252401_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other tapped row
     * starts playing.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        String eventName = getAnalyticsEventName();
        String screenName = getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu. Each entry uses the row position as its item id and a group id that
     * names the command: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound and 4
     * share. onContextItemSelected decodes these. An invalid position or a missing playlist leaves
     * the menu empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (this.playlist != null)
        {
            if (this.playlist.isValidIndex(position))
            {
                AudioItem item = this.playlist.getItem(position);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs telephony, so it is hidden on devices that report
                // no phone type.
                if (this.ringtoneEnabled && hasTelephony())
                {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (this.notificationEnabled)
                {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (this.alarmEnabled)
                {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (this.shareEnabled)
                {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Final step of the track info flow. It clears the running task and the pending item, then, on
     * the UI thread, closes the progress dialog, fills the info fields and shows dialog 2. For a
     * stream with statistics, the text lists status, current and unique listeners, peak, maximum
     * and bitrate, one per line.
     */
    private void showTrackInfo(final AudioItem item, final StreamStats stats)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    final String eol = System.getProperty("line.separator");
                    String shoutcastInfo;
                    // Null and the empty statistics object both mean no data. In that case the
                    // plain title is shown with an empty statistics section, which onPrepareDialog
                    // then hides.
                    if ((stats != null) && (stats != StreamStats.empty()))
                    {
                        // The song title is appended after two line separators; for example, item
                        // "Station A" and song "Song B" give "Station A", a blank line, then "Song
                        // B".
                        if (stats.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + eol + eol + stats.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        shoutcastInfo = getString(
                                (stats.status != 0) ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio252401_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen. Success is judged by
     * re-checking canWriteSettings rather than by resultCode. With permission and a complete
     * pending request, the flow goes on to the storage check; otherwise the request is dropped.
     * Every code still reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        case 50:
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                {
                    checkStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons and the shuffle and repeat indicators. Play, pause and stop need
     * the service and send it an action intent. Previous and next go to the service when it plays
     * this playlist. Otherwise only the local cursor moves, and the list is redrawn so the
     * highlight follows.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        // Initialize audio and play track.
        int resId = v.getId();
        if (resId == R.id.play)
        {
            // Bail if service unavailable
            if (audioService == null)
            {
                return;
            }

            // User manually selected track.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The service was handed this playlist just above, so play always applies to this
            // screen's list. The index is the playlist's current index, or 0 without a playlist.
            int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
            serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
            serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);

            startService(serviceIntent);

            String eventName = Radio252401.getAnalyticsEventName();
            String screenName = getActivityTitleForAnalytics();
        }

        // Pause current streaming or playing track.
        else if (resId == R.id.pause)
        {
            // Bail if service unavailable
            if (audioService == null)
            {
                return;
            }

            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(serviceIntent);
        }

        // Stop current streaming or playing track.
        else if (resId == R.id.stop)
        {
            // Bail if service unavailable
            if (audioService == null)
            {
                return;
            }

            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(serviceIntent);
        }

        // Skip to previous track.
        else if (resId == R.id.prev)
        {
            // Send PREV to service player if current service player matches selected player.
            if (isPlayingThisPlaylist())
            {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }

            // Set previous track in playlist.
            else
            {
                // Bail if no playlist for this player type.
                if (playlist == null)
                {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Moves only the local cursor; nothing plays until the user presses play.
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // Skip to next track.
        else if (resId == R.id.next)
        {
            // Send NEXT to service player if current service player matches selected player.
            if (isPlayingThisPlaylist())
            {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }

            // Set next track in playlist.
            else
            {
                // Bail if no playlist for this player.
                if (playlist == null)
                {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                playlist.next(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        else if (resId == R.id.indicator_shuffle)
        {
            // Toggle shuffle mode and display message.
            String message = null;
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            // Toggle: SEQUENTIAL becomes SHUFFLE with the on message, and any other value, null
            // included, becomes SEQUENTIAL with the off message.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                message = getString(R.string.audio_shuffle_is_on);
            }
            else
            {
                message = getString(R.string.audio_shuffle_is_off);
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            setPlaylistMode(shuffleMode, message);
        }

        else if (resId == R.id.indicator_repeat)
        {
            // Advance repeat mode and display message.
            String message = null;
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or a null
            // mode counts as OFF, so the first press then gives ONE_TRACK.
            Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
            case ALL_TRACKS:
                message = getString(R.string.repeat_is_off);
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, message);
                break;
            case OFF:
                message = getString(R.string.repeating_current_song);
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, message);
                break;

            case ONE_TRACK:
                message = getString(R.string.repeating_all_songs);
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, message);
                break;
            }
        }
    }

    /**
     * Dispatches row menu commands. The item id is the row position, and -1 goes to the
     * superclass; the group id picks the command. Groups 1 to 4 and 6 are handled first. Groups 11
     * to 19 are cache and playback commands for the row, and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        boolean isHandled = false;
        int groupId = item.getGroupId();
        Intent serviceIntent = null;
        String eventName, screenName;

        switch (groupId)
        {
        // Order track info creation on highlighted item.
        case 6:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    // The item is parked in pendingTrackItem. Showing dialog 3 triggers
                    // onPrepareDialog, which starts the matching metadata fetch.
                    pendingTrackItem = audioItem;

                    //noinspection deprecation
                    showDialog(3);
                }
            }
            isHandled = true;
            break;

        // Set selected item as ringtone
        case 1:
            if (ringtoneEnabled)
            {
                // Setting a sound needs write-settings access first and storage permission second.
                // With access already granted, the flow goes straight to the storage check.
                boolean permissionGranted = canWriteSettings();

                if (permissionGranted)
                {
                    checkStoragePermission(1, position);
                }
                else
                {
                    requestSettingsPermission(1, position);
                }
            }
            isHandled = true;
            break;

        // Set selected item as notification sound.
        case 2:
            if (notificationEnabled)
            {
                boolean permissionGranted = canWriteSettings();

                if (permissionGranted)
                {
                    checkStoragePermission(2, position);
                }
                else
                {
                    requestSettingsPermission(2, position);
                }
            }
            isHandled = true;
            break;

        // Set selected item as alarm sound.
        case 3:
            if (alarmEnabled)
            {
                boolean permissionGranted = canWriteSettings();

                if (permissionGranted)
                {
                    checkStoragePermission(3, position);
                }
                else
                {
                    requestSettingsPermission(3, position);
                }
            }
            isHandled = true;
            break;

        // Share current item.
        case 4:
            // The share text comes from buildNowPlayingText. With no playlist or no item, a toast
            // explains the problem and nothing is shared.
            if (shareEnabled)
            {
                String message = null;

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        message = buildNowPlayingText(audioItem);
                        if (message.length() == 0)
                        {
                            message = getString(R.string.listening_to, AppInfo.getAppName(this, appAccentColor));
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (message != null)
                {
                    // Plain-text ACTION_SEND lets the system offer any app that accepts text.
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                    startActivity(shareIntent);
                }
            }
            isHandled = true;
            break;

        // Start, cancel, and dispatch cache service commands based on menu selection.
        default:
            switch (groupId)
            {
            // Group 12 downloads the row, directly through the cache service when bound, or
            // otherwise by starting AudioCacheService with a DOWNLOAD intent and AUTOPLAY off.
            // Live streams and items that cannot be downloaded are skipped, and a null item
            // returns true at once.
            case 12:
                if (this.playlist != null)
                {
                    AudioItem trackItem = this.playlist.getItem(position);
                    if (trackItem == null)
                    {
                        return true;
                    }

                    String uri = trackItem.uri;
                    if ((trackItem.isDownloadable()) && (!trackItem.type.isLiveStream()))
                    {
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.download(uri);
                        }
                        else
                        {
                            serviceIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", uri);
                            serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if ((this.playlist != null) && (this.audioCacheService != null))
                {
                    AudioItem trackItem = this.playlist.getItem(position);
                    if (trackItem != null)
                    {
                        this.audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            case 14:
            // Groups 14 and 15 both play the row.
            case 15:
                playTrack(position);

                eventName = Radio252401.getAnalyticsEventName();
                screenName = getActivityTitleForAnalytics();
                break;
            // Pause and stop (groups 16 and 17) act only when the row is the service's current
            // track in this same playlist, so these commands on any other row are ignored.
            case 16:
                if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position)))
                {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case 17:
                if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position)))
                {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);

                    serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            // Group 18 resets the cached size of the row's URI to 0, first stopping playback when
            // that row is the current track here. The list is redrawn only if something was done.
            case 18:
                if ((this.audioService != null) && (this.playlist != null))
                {
                    if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position)))
                    {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.setSize(this.playlist.getUri(position), 0);
                        }
                        isHandled = true;
                    }
                    else if (this.audioCacheService != null)
                    {
                        this.audioCacheService.setSize(this.playlist.getUri(position), 0);
                        isHandled = true;
                    }
                    if (isHandled)
                    {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the row's cached file, either through the bound service or with a
            // DELETE intent.
            case 19:
                if (this.playlist != null)
                {
                    AudioItem trackItem = this.playlist.getItem(position);
                    if (trackItem != null)
                    {
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.delete(trackItem.uri);
                        }
                        else
                        {
                            serviceIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", trackItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            // Group 11 downloads the row and plays it once the download completes. A PLAY intent
            // for the row is wrapped in a PendingIntent and handed to the cache service as the
            // action to run after the download. It carries the player type, playlist id, manager
            // prefix, title, and a pending load intent for the saved JSON file.
            case 11:
                if (this.playlist != null)
                {
                    AudioItem track = this.playlist.getItem(position);
                    if ((track == null) || (!track.isDownloadable()))
                    {
                        break;
                    }
                    if (track.type.isLiveStream())
                    {
                        break;
                    }

                    // Each PendingIntent gets its own request code from RequestCodes.next, so a
                    // new request does not reuse an earlier PendingIntent whose intent is equal.
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = this.playlist;

                    String title = track.title;

                    serviceIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this, AudioService.class);
                    serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", position);
                    serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null)
                    {
                        serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", Radio252401_PlaylistManager.getActionPrefix());
                    if ((title != null) && (!title.isEmpty()))
                    {
                        serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);
                    }

                    Intent loadIntent = Radio252401_PlaylistManager.createLoadIntent(this, "Radio252401_playlist.json");
                    PendingIntent loadServicePendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                    serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT", loadServicePendingIntent);

                    PendingIntent servicePendingIntent = PendingIntent.getService(this, requestCode,
                            serviceIntent,
                            0);
                    if (servicePendingIntent == null)
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    }
                    if (audioCacheService != null)
                    {
                        audioCacheService.startDownload(track.uri,
                                false,
                                true,
                                servicePendingIntent);
                    }
                    else
                    {
                        serviceIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", track.uri);
                        serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                        serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", servicePendingIntent);
                        startService(serviceIntent);
                    }

                    eventName = getAnalyticsEventName();
                    screenName = getActivityTitleForAnalytics();
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }

            // Every inner group other than default counts as handled, even when its guard skipped
            // the action.
            isHandled = true;
        }

        return isHandled;
    }

    /**
     * Returns "radio_event": the lower-cased activity type followed by a suffix.
     */
    private static String getAnalyticsEventName()
    {
        return ("Radio".toLowerCase() + "_event");
    }

    /**
     * Builds the screen. It inflates the radio controls into the stub, wires the buttons, sets up
     * the recycler, and restores saved track info and progress state. It then reads auto play from
     * the launch intent, and either asks the playlist manager to load the list or builds the list
     * directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Internal initialization
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title
        setToolbarTitle(R.string.Radio252401_activity_title);

        // Inflate audio controls for audio activity.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id the inflated layout's root already has, instead of giving the
            // root a new one.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Initialize player controls.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // Attach playlist components
        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells the recycler that changes to its items do not alter its own size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.appAccentColor == -1)
        {
            this.appAccentColor = AppInfo.getAccentColor(this);
        }

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null)
        {
            // Restores the track info state saved by onSaveInstanceState. The keys, including
            // "LastBad7Html", must match the ones written there.
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");

            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            // Track info work counts as in progress when the dialog was showing or an item was
            // still being looked up. This changes the maximum load age below.
            gettingTrackInfo = showingTrackInfo || (pendingTrackItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Auto play is read only on a fresh start, so a recreated activity does not replay the
        // track.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            @SuppressWarnings("UnusedAssignment")
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // Load or build the playlist unless the playlist manager is already loading it.
        if (!Radio252401_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio252401_track_types,
                    R.array.Radio252401_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;

                // An expandable list is loaded with a maximum age of 24 * 60 * 60 * 1000 =
                // 86,400,000 ms, or 0 while track info work is in progress. needRefresh is set so
                // the refresh item appears in the menu.
                scheduleLoadPlaylist((!showingTrackInfo && !gettingTrackInfo)
                        ? 24 * 60 * 60 * 1000 // 24 hours
                        : 0L);
            }
            else
            {
                // Set static playlist for fragment to use and refresh playlist view.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A list that needs no expanding is built synchronously from the four resource
                // arrays and shown at once, with no round trip through the manager.
                expander.name = "Radio252401" + "/" + "radio_playlist_52";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Radio252401_track_files,
                        R.array.Radio252401_track_titles,
                        R.array.Radio252401_track_descriptions,
                        R.array.Radio252401_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // While the manager is already loading, a recreated activity keeps its saved
            // expandable flag and a fresh one recomputes it. If the manager is expanding, the busy
            // indicator is shown.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio252401_track_types,
                        R.array.Radio252401_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio252401_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Obtain Display orientation
        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take the text colour from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Colours the player controls. A textColor of -1 means the colour is read from the toolbar
     * theme, and if that theme is missing, the previous colour is kept. The tint colour is derived
     * from the theme's accent, with the text colour as fallback. SRC_IN filtering recolours each
     * icon while keeping its shape.
     */
    private void applyThemeColor(int textColor)
    {
        // Set icon and label color
        if (textColor == -1)
        {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                Context themedContext = ThemeUtils.getThemedContext(this, themeId);
                textColor = ThemeUtils.getTextColor(themedContext);
                this.textColor = textColor;
            }
        }
        else
        {
            this.textColor = textColor;
        }

        // Set tint color
        tintColor = this.textColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            Context themedContext = ThemeUtils.getThemedContext(this, themeId);
            tintColor = ThemeUtils.getAccentColor(themedContext, this.textColor);
        }

        // Loop through and update view refs
        ImageView imageView;
        TextView textView;
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(this.textColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(this.textColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Creates the managed dialogs. Dialog 2 is the track info dialog; its inflated view is kept in
     * trackInfoView so onPrepareDialog can fill it, and both OK and cancel clear showingTrackInfo.
     * Dialog 3 is the indeterminate progress dialog shown while metadata loads; cancelling it
     * aborts the running task.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        case 2:
            trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog,
                                int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();
            break;

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(
                    this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancel acts only while a task is running. The dialog is removed so
                            // the next request builds a fresh one.
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                            }
                        }
                    });
            break;

        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Track info state: the dialog view, the running fetch, whether the dialog is showing, the
     * item being looked up, and the texts and scroll offset shown. All of these except the view
     * and the task are saved in onSaveInstanceState, so the dialog can be rebuilt after
     * recreation.
     */
    View trackInfoView;
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    AudioItem pendingTrackItem;

    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Builds the options menu. Share is kept as an always-shown action when enabled. Refresh is
     * kept only when needRefresh is set, and any progress requested before the menu existed is
     * shown now. The final call goes to the superclass's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate menu layouts
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the metadata fetch and drops the service reference. Unbinding and receiver removal
     * already happen in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles menu actions. Refresh saves the list position and re-expands the playlist. The mode
     * items set shuffle and repeat without a toast, and stop sends the stop action. Share builds a
     * text from the service's now-playing text or from the playlist's current item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean isHandled = false;
        int resId = menuItem.getItemId();

        if (resId == R.id.goto_current_track)
        {
            Toast toast = Toast.makeText(this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG);
            toast.show();
            isHandled = true;
        }

        else if (resId == R.id.refresh)
        {
            // Persist current list position and re-expand static playlist and resources.
            this.saveListPosition();
            this.expandPlaylist();
            String eventName = Radio252401.getAnalyticsEventName();
            String screenName = getActivityTitleForAnalytics();
            isHandled = true;
        }

        else if (resId == R.id.shuffle_mode_off)
        {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }

        else if (resId == R.id.shuffle_mode_on)
        {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        }

        else if (resId == R.id.repeat_mode_off)
        {
            // The repeat items act only when a playlist exists.
            if (playlist != null)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                isHandled = true;
            }
        }

        else if (resId == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                isHandled = true;
            }
        }

        else if (resId == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                isHandled = true;
            }
        }

        else if (resId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            isHandled = true;
        }

        else if (resId == R.id.share)
        {
            String text = "";

            // If audio service available and playing current playlist or highlighted track.
            if ((audioService != null) && audioService.hasCurrentTrack())
            {
                // The service's title is used unless it is empty or the no_track placeholder. A
                // remote current item adds its URI after a space.
                String title = audioService.getNowPlayingText();
                if ((title != null) &&
                        (title.length() > 0) &&
                        !(title.equals(getString(R.string.no_track))))
                {
                    text = getString(R.string.listening_to, title);
                }

                // Post currently set stream URL as sub-text
                AudioItem audioItem = audioService.getCurrentItem();
                if ((audioItem != null) && audioItem.isRemote())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
            else if (playlist != null)
            {
                // Without a service track, the playlist's current item is described, if it has
                // one.
                int trackIndex = playlist.getCurrentIndex();
                if (trackIndex != -1)
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    String message = buildNowPlayingText(audioItem);
                    text = (message != null) ? message : text;
                }
            }

            // Falls back to a listening-to text built from the app name when nothing else was
            // found.
            if (text.length() == 0)
            {
                text = getString(R.string.listening_to, AppInfo.getAppName(this, appAccentColor));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            isHandled = true;
        }

        return isHandled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Describes an item as its title, followed when present by artist, album and year in
     * parentheses, separated by commas. A remote item appends its URI after a space, and an item
     * without a title uses its URI instead. The result is always wrapped in the listening_to
     * string. For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)".
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String text = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                // Flags for addressing info areas
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                // Append info areas
                if (haveArtist || haveAlbum || haveYear)
                {
                    title += " (";
                    if (haveArtist)
                    {
                        title += artist;
                        if (haveAlbum)
                        {
                            title += ", " + album;
                        }
                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        title += album;
                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        title += year;
                    }
                    title += ")";
                }

                if (audioItem.isRemote())
                {
                    text = (title.length() > 0) ? title + " " : title;
                    text += audioItem.uri;
                }
                else
                {
                    text = title;
                }
            }
            else
            {
                String url = audioItem.uri;
                if (url != null && url.length() > 0)
                {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Saves the list position on every pause, so the list scrolls back to it on return.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Fills dialogs before each display. For dialog 2, each section (artist, album, year,
     * statistics, description) shows its heading, underline and text only when its value is
     * non-empty, and hides all three otherwise; the description scroll offset is restored after
     * layout. For dialog 3, it starts the metadata fetch that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        TextView view;
        View headingView, underlineView;
        String text;
        ScrollView scrollView;

        if (id == 2)
        {
            // Title dialog as track info.
            if ((showingTrackInfo) && (trackInfoView != null))
            {
                view = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (view != null)
                {
                    // An empty title shows the track_has_no_title placeholder.
                    text = ((trackInfoTitle != null)
                            && (trackInfoTitle.length() > 0)) ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    view.setText(text);
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                underlineView = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null)
                        && (trackInfoArtist.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (underlineView != null)
                    {
                        underlineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null)
                    {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (underlineView != null)
                    {
                        underlineView.setVisibility(View.GONE);
                    }
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                underlineView = trackInfoView.findViewById(R.id.album_line);
                view = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (underlineView != null)
                    {
                        underlineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null)
                    {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (underlineView != null)
                    {
                        underlineView.setVisibility(View.GONE);
                    }
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                underlineView = trackInfoView.findViewById(R.id.year_line);
                view = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (underlineView != null)
                    {
                        underlineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null)
                    {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (underlineView != null)
                    {
                        underlineView.setVisibility(View.GONE);
                    }
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                underlineView = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null)
                        && (trackInfoShoutcast.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (underlineView != null)
                    {
                        underlineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null)
                    {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (underlineView != null)
                    {
                        underlineView.setVisibility(View.GONE);
                    }
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView
                        .findViewById(R.id.description_heading);
                underlineView = trackInfoView
                        .findViewById(R.id.description_line);
                view = (TextView)trackInfoView
                        .findViewById(R.id.description_text);
                if ((trackInfoDescription != null)
                        && (trackInfoDescription.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (underlineView != null)
                    {
                        underlineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null)
                    {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);

                        scrollView = (ScrollView)trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            final ScrollView finalScrollView = scrollView;
                            // The scroll runs in a post so it happens after the text has been laid
                            // out; before layout, there is no height to scroll into.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Set last scroll position for text fields.
                                    finalScrollView.scrollTo(0,
                                            trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (underlineView != null)
                    {
                        underlineView.setVisibility(View.GONE);
                    }
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        }

        // Default dialog to gathering track info
        else if (id == 3)
        {
            final AudioItem audioItem = pendingTrackItem;
            // With no pending item, the progress dialog is replaced by the info dialog, and
            // showingTrackInfo is left false.
            if (audioItem == null)
            {
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                            showingTrackInfo = false;
                            showDialog(2);
                        }
                    });
                }
                return;
            }
            else if (audioItem.type.isLiveStream())
            {
                // Live streams fetch statistics only for a URL that is not known to fail. A known
                // failing URL shows the info at once, with empty statistics.
                boolean updateAsync = isNewUrl(audioItem.uri);
                if (updateAsync)
                {
                    pendingTrackItem = audioItem;
                    AudioMetadataRetrievedListener listener = new AudioMetadataRetrievedListener(audioItem);
                    this.trackInfoTask = new StreamInfoTask2(listener);
                    this.trackInfoTask.execute(audioItem.uri);
                }
                else
                {
                    showTrackInfo(audioItem, StreamStats.empty());
                }
            }
            else
            {
                pendingTrackItem = audioItem;
                AudioMetadataRetrievedListener listener = new AudioMetadataRetrievedListener(audioItem);
                // Assets are opened by file descriptor, prefixed with the playlist folder when it
                // is set; for example, folder "radio" and URI "a.mp3" open "radio/a.mp3". If
                // opening fails, the basic title and description are shown instead.
                if (audioItem.isAsset())
                {
                    this.trackInfoTask = new AssetInfoTask(listener);
                    try
                    {
                        String assetFolder = (playlist != null) ? playlist.folder : null;
                        String filename = audioItem.uri;
                        if ((assetFolder != null) && (!"".equals(assetFolder)))
                        {
                            filename = assetFolder + "/" + filename;
                        }
                        AssetFileDescriptor asset = getAssets()
                                .openFd(filename);
                        this.trackInfoTask
                                .execute(asset);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Show empty
                                    removeDialog(3);
                                    trackInfoTitle = audioItem.title;
                                    trackInfoShoutcast = "";
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoDescription = audioItem.description;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                }
                else
                {
                    // Items that are neither live streams nor assets are probed by URI.
                    this.trackInfoTask = new StreamInfoTask(listener);
                    this.trackInfoTask
                            .execute(audioItem.uri);
                }
            }
        }
    }

    /**
     * Receives results from every metadata task started in onPrepareDialog and turns them into the
     * info dialog. Stream statistics and stream errors go through showTrackInfo, while file tag
     * results and their failures post straight to the UI thread.
     */
    private final class AudioMetadataRetrievedListener
            implements StreamInfoTask2.DownloadListener2, TrackInfoListener
    {
        final AudioItem audioItem;

        AudioMetadataRetrievedListener(AudioItem trackItem)
        {
            audioItem = trackItem;
        }

        @Override
        public void onStreamStats(final StreamStats streamStats)
        {
            showTrackInfo(audioItem, streamStats);
        }

        @Override
        public void onError(String uri, int code)
        {
            // Remember streams that returned no metadata (ERROR_IO and ERROR_PARSE).
            if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE)
            {
                lastBadUrl = audioItem.uri;
            }
            // Any error still opens the dialog, with empty statistics.
            showTrackInfo(audioItem, StreamStats.empty());
        }

        @Override
        public void onTrackInfo(final TrackInfo audioInfo)
        {
            if (handler == null)
            {
                return;
            }

            // Tag results fill artist, album and year. A null result is treated as an error and
            // shows only the plain title and description.
            if (audioInfo != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Set track info and show dialog.
                        removeDialog(3);
                        trackInfoTitle = audioItem.title;
                        trackInfoArtist = audioInfo.artist;
                        trackInfoAlbum = audioInfo.album;
                        trackInfoYear = audioInfo.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;

                        trackInfoTask = null;
                        pendingTrackItem = null;

                        showingTrackInfo = true;
                        showDialog(2);
                    }
                });
            }
            else
            {
                onError();
            }
        }

        private void onError()
        {
            if (handler == null)
            {
                return;
            }

            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Show empty
                    removeDialog(3);
                    trackInfoTitle = audioItem.title;
                    trackInfoShoutcast = "";
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage permission request made by checkStoragePermission. Codes 1 to 3 set the
     * matching sound for pendingTrackIndex, but only when the first result is granted; other codes
     * go to the superclass. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Map the request code to the ringtone type.
        switch (requestCode)
        {
        case 1:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                setItemAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                setItemAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                setItemAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to the screen, an expandable playlist is refreshed. An EXPANDED status expands it
     * again, and a SAVED status reloads the file with the 24-hour maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            // Expand or reload the playlist depending on the playlist manager's status.
            AdManager.refresh();
            PlaylistStatus status = Radio252401_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                scheduleLoadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Write-settings access is a runtime check only from Android 6.0 (API 23); earlier versions
     * always allow it.
     */
    private boolean canWriteSettings()
    {
        boolean allow;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            allow = Settings.System.canWrite(this);
        }
        else
        {
            allow = true;
        }

        return allow;
    }

    /**
     * True when the device has a phone radio. A missing TelephonyManager counts as having one, so
     * only a reported PHONE_TYPE_NONE hides the ringtone option.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks, in order: mounted external storage, a playlist, a valid row, a non-stream item and,
     * for ringtones, telephony. Each failure shows a toast, naming the sound type where it
     * applies. If all checks pass, SetRingtoneService receives the item, the playlist folder and
     * the type.
     */
    private void setItemAsRingtone(int position, int ringtoneType)
    {
        // Bail if external storage is not mounted.
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Bail if no playlist is available.
        if (this.playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Bail if no item could be found at given position.
        AudioItem audioItem = null;
        if (this.playlist.isValidIndex(position))
        {
            audioItem = this.playlist.getItem(position);
        }
        if (audioItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Bail if item is from a live stream
        if (audioItem.type.isLiveStream())
        {
            String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // Bail if unable to set a ringtone on WiFi without telephony.
        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", audioItem);
        serviceIntent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        serviceIntent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(serviceIntent);
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException, so only the three types used here may be passed.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that state is being retained across a configuration change.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state, the pending lookup item, the last failed URL, the refresh
     * indicator flags, the expandable flag and the status text, under the same keys onCreate
     * reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        // Save audio track info values
        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // nothing is stored, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        // Save audio progress / destroyed views info
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Starts the visible session. It reads the player type, and binds the playback service with a
     * START action unless a bind is live or pending. It then registers the playback, ringtone and
     * playlist manager receivers and redraws the controls.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service if not already bound.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent serviceIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Setup broadcast receivers
        IntentFilter intentFilter;
        if (audioServiceReceiver == null)
        {
            intentFilter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
            // The receivers are registered with LocalBroadcastManager, so they only hear
            // broadcasts sent inside this app's process.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            intentFilter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null)
        {
            intentFilter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252401.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.Radio252401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.Radio252401.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.Radio252401.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.Radio252401.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        syncPlaybackUi();
    }

    /**
     * Ends the visible session. It saves an expandable playlist, cancels the cache task and the
     * blink, unbinds, and unregisters the receivers. It also stops the progress chain and drops
     * view references so they are looked up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Skips the save while the manager is saving or expanding, so a second write is not
        // started alongside the manager's own.
        if (playlistExpandable && !Radio252401_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancel sync task
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }

        // Unbind from audio service
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister broadcast receivers
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Stops the progress chain posted on the time view; the view reference itself is kept.
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;

        // Turn off loading indicator
        hideRefreshAction();
    }

    /**
     * Receives the toolbar swatch. A background of -1 leaves the panel colour alone. The text
     * colour is always applied, where -1 again means the colour is taken from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor)
    {
        // Set toolbar color
        if (bgColor != -1)
        {
            toolbarColor = bgColor;
            LinearLayout playerPanel = (LinearLayout)findViewById(R.id.music_controls);
            if (playerPanel != null)
            {
                playerPanel.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Points the recycler at the current playlist, creating the adapter on first use with this
     * activity as click and menu listener, then restores the scroll position. With a service
     * present, it then handles auto play. Playback starts only when the service is stopped, or is
     * paused on another playlist, so ongoing playback here is not interrupted.
     */
    private void refreshPlaylistView()
    {
        if (this.recyclerView == null)
        {
            return;
        }

        PlaylistAdapter adapter;
        if (this.recyclerView.getAdapter() == null)
        {
            adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    this.playlist,
                    R.layout.audio_list_row_radio252401);
            this.recyclerView.setAdapter(adapter);
        }
        else
        {
            adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(this.playlist);
            }
        }

        restoreListPosition();

        if ((this.playlist != null) && (this.audioService != null))
        {
            // Start playback if specified
            if (autoPlayTrack >= 0)
            {
                boolean playingThis = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingThis))
                {
                    playTrack(autoPlayTrack);
                }
                // The explicit index is consumed even if playback was not started.
                autoPlayTrack = -1;
            }
            else if (pendingAutoPlay)
            {
                boolean playingThis = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingThis))
                {
                    playTrack(0);
                }
            }
            else
            {
                // Nothing was requested, so pendingAutoPlay is left as it is.
                return;
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * Scrolls to the saved first visible row, or to row 0 when none is stored.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs;

        // Scroll list to persisted last list position
        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row in the activity-private preferences, with -1 (no row
     * fully visible) stored as 0. It also stores the playlist's player state name and current
     * index.
     */
    private void saveListPosition()
    {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (this.layoutManager != null)
        {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }
            // Store last list position.
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null)
                    {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reacts to playlist manager results. A loaded or expanded list replaces the playlist field,
     * keeps the previous repeat and shuffle modes, is reconciled with the service and is shown. A
     * list that could not be loaded is expanded instead, and an expansion error hides the busy
     * indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.Radio252401.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced. The service counts as on this list when
                // it has no playlist or holds the same logical one.
                boolean playingThis = (audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

                // Check playlist modes
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio252401_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // Writes the loaded list back to storage with the modes just applied.
                    savePlaylist();

                    // When the service was on this list, it also receives the new instance
                    // directly, on top of the hand-over done by syncServicePlaylist.
                    if (playingThis)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();
                    if ((audioService != null) &&
                            isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev542436.app514676.Radio252401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // There is no saved file to use, so the list is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev542436.app514676.Radio252401.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playingThis = (audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

                // Check playlist modes
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio252401_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (playingThis)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Hides the busy indicator even when the manager returned no playlist.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev542436.app514676.Radio252401.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev542436.app514676.Radio252401.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf needs an exact enum name. Only ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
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
     * Reflects playback service broadcasts in the controls, and ignores all of them while the
     * service plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore broadcasts unless the service is playing this playlist.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            // Process playback state change
            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                int playerTypeValue = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                // Preparing shows the new title, the pause button and 0:00. Stopped resets the bar
                // and time, shows play, and clears the title unless it is the no_track text.
                // Playing redraws the controls from the service, and Paused shows play and starts
                // the blink. After every state change the whole list is redrawn, so the row states
                // follow.
                switch (state)
                {
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);

                    if (blinkTimer != null)
                    {
                        if (timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                case Stopped:
                    if (seekBar == null)
                    {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null)
                    {
                        if (timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }

                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                    {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    syncPlaybackUi();
                    updatePlayPauseButtons(true);
                    if (blinkTimer != null)
                    {
                        if (timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null)
                    {
                        blinkTimer.start();
                    }
                    break;
                default:
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            // Update seek position
            else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra counts as 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }

            // Update player "Listening to..." text
            else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. A text arriving while the
                // service is stopped is blanked, unless the title already shows no_track.
                if ((nowPlaying != null) && (nowPlaying.length() != 0))
                {
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track))))
                    {
                        nowPlaying = "";
                    }
                }
                else
                {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            }

            else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            // Notify UI error occurred processing track or stream.
            else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action))
            {
                // Error messages replace the title line.
                String message = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }
}
