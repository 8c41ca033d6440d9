/*
 * Shows a radio playlist in a RecyclerView and drives playback through AudioService, which is
 * bound in onStart and unbound in onStop. A playlist that can be expanded is loaded or expanded by
 * Radio252444_PlaylistManager through intents, and the result comes back as a local broadcast;
 * otherwise the list is built from resource arrays at once. Local broadcasts from the audio
 * service, the ringtone service and the playlist manager reach three receivers registered between
 * onStart and onStop, and these keep the title, time, seek bar and buttons current. Long-pressing
 * a row offers track info, sharing, cache actions and setting the track as a phone sound, which
 * first goes through the settings and storage permission steps. The activity and the service share
 * the playlist field, so each playlist change is passed on to the service as well.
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
 * The activity is the click listener for the transport buttons and both listener types of
 * PlaylistAdapter, so taps on rows arrive at onItemClick and long-presses at
 * onCreateItemContextMenu. It holds one Playlist and keeps it in step with the list held by
 * AudioService.
 */
public class Radio252444 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{

    private static final boolean enabled = true;
    /**
     * Shared by all instances. isParentReachable asks it about the key "material".
     */
    private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 means the accent colour has not been read yet. onCreate fills it from
     * AppInfo.getAccentColor, and the share fallbacks pass it to AppInfo.getAppName.
     */
    int themeColor = -1;
    private LocalBroadcastManager broadcastManager;
    private int toolbarColor;
    protected RecyclerView recyclerView;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and playlist index that wait on a
     * permission answer. Both are -1 when nothing waits. Each permission path puts them back to -1
     * when it finishes, whether the grant succeeded, was denied or was cancelled, and
     * onActivityResult retries only when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private Playlist playlist;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    /**
     * When true, track 0 is played once both the service and the playlist are ready. onCreate
     * clears it, and refreshAdapter and onServiceConnected reset it after they act on it.
     */
    private boolean autoPlayPending;
    private Toast toast = null;
    /**
     * -1 has every bit set, and clearing bit 29 gives 0xDFFFFFFF: an ARGB value with alpha 0xDF
     * and white RGB. applyToolbarColor replaces it when it gets a colour or when the toolbar theme
     * resolves.
     */
    private int textColorOverride = -1 & ~ 0x20000000;
    private int toolbarTextColor = textColorOverride;
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected. serviceBinding marks that bindService has
     * already been called, so onStart does not bind a second time while the first bind is still
     * pending. onStop clears both after it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioCacheService audioCacheService;
    private boolean cacheBound = false;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;
    /**
     * onStop cancels the task and sets this to null.
     */
    private CacheSyncTask cacheTask = null;
    /**
     * These flags decide which context menu entries appear and whether their handlers act.
     * Ringtone, notification and alarm start off, and share starts on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, the share item is pinned to the toolbar; when false, onCreateOptionsMenu removes
     * it.
     */
    private boolean showShareAction = true;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * The visibility that the next blinker tick applies: true shows the time text and false hides
     * it.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created along with the activity, so it posts to the main thread's looper. Callbacks from the
     * info tasks use it to change dialogs and fields.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation, read once in onCreate. It stays -1 when no display is returned.
     */
    private int rotation = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * What the track info dialog (id 2) shows. These values live in fields and are saved in
     * onSaveInstanceState, so the dialog text and its scroll position survive recreation.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 is open. Its OK button and its cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * The track whose info the progress dialog (id 3) is fetching, or null when no fetch is
     * running. It is saved under "GettingTrackInfo". A value restored from saved state makes
     * onCreate pass a max age of 0 to loadPlaylist.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * The last stream URL whose stats fetch failed with an I/O or parse error. Later info requests
     * for that URL skip the network and show empty stats. It is saved under "LastBad7Html".
     */
    volatile String lastFailedUrl;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader pendingDownload;
    protected LinearLayoutManager layoutManager;
    /**
     * Index from the launch extra "AutoPlayTrack", or -1 for none. It is used by refreshAdapter or
     * by onServiceConnected, whichever can act on it first, and then reset to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * The last text passed to setTrackTitle. It is kept even when the title view is missing, so it
     * can be saved and shown again after recreation.
     */
    private String statusText;

    // Whether the playlist is expanded and loaded through the playlist manager.
    private boolean playlistExpandable;
    /**
     * The refresh menu item. It is null before the menu exists and after the refresh item has been
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the menu exists, so that onCreateOptionsMenu expands
     * the refresh item later.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is true for a playlist that can be expanded.
     */
    private boolean refreshNeeded;

    // Blinks the current time text while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick applies the flag and then flips it, so the text alternates between visible
            // and invisible. With no time view, the flag does not change.
            if (currentTimeView != null)
            {
                if (timeBlinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Builds the share text for a track. When there is a title, the tags that are not empty follow
     * it in brackets in the order album, artist, year, and a remote track then gets its uri. For
     * example, title "Song" with album "Live" and year "1999" but no artist gives "Song (Live,
     * 1999)". Without a title only the uri is used, and a null track gives an empty name. The name
     * is then placed into the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem track)
    {
        String trackName = "";
        if (track != null)
        {
            trackName = track.title;
            if (trackName != null && trackName.length() > 0)
            {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    trackName += " (";
                    if (hasAlbum)
                    {
                        trackName += album;
                        if (hasArtist)
                        {
                            trackName += ", " + artist;
                        }
                        if (hasYear)
                        {
                            trackName += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        trackName += artist;
                        if (hasYear)
                        {
                            trackName += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        trackName += year;
                    }
                    trackName += ")";
                }
                // Only tracks with a title reach this check, so trackName is not empty here and
                // the uri is joined with a space.
                if (track.isRemote())
                {
                    if (trackName.length() > 0)
                    {
                        trackName += " ";
                    }
                    trackName += track.uri;
                }
            }
            else
            {
                String url = track.uri;
                trackName = url != null && url.length() > 0? track.uri : "";
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Stores the request so the asynchronous paths can finish it, then checks the permission to
     * write external storage. If the permission is already granted, codes 1 to 3 apply the sound
     * at once, other codes apply nothing, and the pending values are cleared. Otherwise a
     * rationale dialog may come first, and the answer arrives in onRequestPermissionsResult under
     * the same request code.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        switch (whichButton)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                // Cancel/negative button
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Passes the stored code so that onRequestPermissionsResult can
                                // match it to 1, 2 or 3.
                                ActivityCompat.requestPermissions(Radio252444.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            // Any other button drops the pending request, the same as the negative
                            // button.
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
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
            else
            {
                // No rationale is needed here, so the system prompt opens directly and its answer
                // comes back through onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Permission has already been granted
            // Request codes: 1 ringtone, 2 notification, 3 alarm.
            switch (requestCode)
            {
                case 1:
                {
                    applyAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    applyAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    applyAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist and gives the oldest age
     * it may accept, in milliseconds. One day is 24 * 60 * 60 * 1000 = 86,400,000 ms. The outcome
     * returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver
     * handles.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent load = new Intent("com.mivorio.dev542436.app514676.Radio252444.PlaylistManager.action.LOAD", null, this, Radio252444_PlaylistManager.class);
        load.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252444_playlist.json");
        load.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(load);
    }

    /**
     * Codes 1 to 3 come from setSoundWithPermission. The track index is read from
     * pendingTrackIndex because the callback carries only the request code. Other codes go to the
     * superclass, and the pending values are cleared for every code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    applyAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    applyAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    applyAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Called from the info task callbacks with the fetched data. The pending state is cleared at
     * once, but the dialogs and fields are changed in a Runnable posted to the main-thread
     * handler. That Runnable closes the progress dialog, fills the trackInfo fields and opens
     * dialog 2, which onPrepareDialog then fills from those fields.
     */
    private void showTrackInfo(final AudioItem track, final TrackInfo info)
    {
        // Only stream fetches pass StreamStats; tag lookups on files give a plain TrackInfo.
        final StreamStats stats = info instanceof StreamStats ? (StreamStats) info : null;
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Dialog 3 is the progress dialog, dialog 2 the track info dialog.
                    removeDialog(3);
                    // If stats were passed, show them. Otherwise show just the title.
                    String shoutcast = "";
                    // A reference comparison with the shared empty stats object, which the
                    // failed-URL path passes in. In that case only the title is shown.
                    if (stats != null && stats != StreamStats.empty())
                    {
                        String lineBreak = System.getProperty("line.separator");
                        // If we have a stream title, add it after the track title.
                        if (stats.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = track.title + lineBreak + lineBreak + stats.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = track.title;
                        }
                        // Lines joined with the platform line separator: online or offline status
                        // (a non-zero status means online), current and unique listeners, peak,
                        // maximum and bitrate. The bitrate line has no separator after it.
                        shoutcast = getString(stats.status != 0? R.string.metadata_status_online:
                                R.string.metadata_status_offline) + lineBreak;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                stats.currentListeners, stats.uniqueListeners) + lineBreak;
                        shoutcast += getString(R.string.metadata_peak_listeners,
                                stats.peakListeners) + lineBreak;
                        shoutcast += getString(R.string.metadata_max_listeners,
                                stats.maxListeners) + lineBreak;
                        shoutcast += getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = track.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year come from a file's tags; a stream has none.
                    trackInfoArtist = info != null ? info.artist : "";
                    trackInfoAlbum = info != null ? info.album : "";
                    trackInfoYear = info != null ? info.year : "";
                    trackInfoDescription = track.description;
                    // A new dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastFailedUrl(track.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. Back or
     * a touch outside the dialog goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this activity's playlist. The buttons are looked up on first use and left
     * alone when the layout lacks them.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        final boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null url. Otherwise it is true unless the url equals the last failed URL, so
     * while no failure is recorded any non-null url counts as different.
     */
    private boolean isDifferentFromLastFailedUrl(String url)
    {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * One Toast is created and then reused with new text for each message. A null or empty message
     * shows nothing.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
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
     * Opens the system screen that lets this package modify system settings. The stored request
     * resumes in onActivityResult under code 50, which calls setSoundWithPermission for the
     * storage step when the grant went through.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                switch (whichButton)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        // Cancel/negative button
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent writeIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI names this app, so the settings screen opens on its
                        // entry.
                        writeIntent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                        // Result code 50 is handled in onActivityResult.
                        startActivityForResult(writeIntent, 50);
                        break;
                    }
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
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
     * Sets the mode on the local list and on the service's list, then stores its name under
     * "PLAYLIST_MODE" in the player preferences; commit writes synchronously. A null or empty
     * message skips the toast, which is how the options menu calls it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        Playlist serviceList = audioService != null? audioService.getPlaylist(): null;
        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Works like setShuffleMode for repeat: the service gets setRepeatMode, the local list field
     * is set, and the name is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        // Analytics values are computed but not sent.
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each item's id holds the track index and its group
     * id holds the action, so onContextItemSelected reads both back from the MenuItem. An invalid
     * index adds no entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
        {
            return;
        }
        // Menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info.
        AudioItem track = playlist.getItem(trackIndex);
        if (track != null)
        {
            menu.setHeaderTitle(track.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone needs both its flag and a device with a phone radio.
        if (ringtoneAllowed && hasTelephony())
        {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed)
        {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed)
        {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed)
        {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio252444_activity_title);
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

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Uses the audio_main layout, whose music_controls stub onCreate fills with radio_controls.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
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
     * Code 50 is the return from the write-settings screen. If the grant went through and a
     * request is pending, setSoundWithPermission continues with the storage check; if the grant
     * did not go through, the pending request is dropped. The superclass is called for every code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
            {
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
            default:
            {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport controls. Play attaches the playlist to the service and starts its
     * current index, or 0 without a playlist. Pause and stop send the matching service action.
     * Previous and next go through the service only when it holds this playlist; otherwise they
     * move the local current index and redraw the list. The shuffle and repeat indicators step
     * through their modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int viewId = view.getId();

        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                // Every place where this activity sets a player type uses 3.
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX",
                        playlist != null? playlist.getCurrentIndex(): 0);
                intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE",
                        3);
                startService(intent);

                // Analytics values are computed but not sent.
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
        }
        else if (viewId == R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
            else
            {
                // The service is not on this playlist, so only the highlighted row moves and
                // nothing plays.
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // Only SEQUENTIAL switches to SHUFFLE. Any other mode, including null, switches to
            // SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. No playlist or a null mode counts
            // as OFF, so the first tap then picks ONE_TRACK.
            switch (playlist != null && playlist.repeatMode != null? playlist.repeatMode: Playlist.RepeatMode.OFF)
            {
                // <editor-fold desc="Switch Cases" defaultstate="collapsed">
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                // </editor-fold>
                default:
                {
                    break;
                }
            }
        }
    }

    /**
     * Reads the row index from the item id and the action from the group id set in
     * onCreateItemContextMenu; an id of -1 marks an item that was not built there. Sound actions 1
     * to 3 need the system-settings grant first and the storage permission after it. Groups 11 to
     * 19 handle download, playback and cache actions. Unknown groups return the superclass result,
     * and handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6)
        {
            // Track info
            if (playlist != null)
            {
                AudioItem track = playlist.getItem(trackIndex);
                if (track != null)
                {
                    // showDialog(3) opens the progress dialog, and onPrepareDialog for id 3 starts
                    // the fetch for the track stored here.
                    pendingTrackItem = track;
                    showDialog(3);
                }
            }
        }
        else
        {
            Intent intent = null;
            switch (groupId)
            {
                case 1:
                {
                    if (ringtoneAllowed)
                    {
                        // Before Android M canWriteSettings returns true, so only the storage
                        // permission is checked.
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(1, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                }
                case 2:
                {
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(2, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                }
                case 3:
                {
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(3, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                }
                case 4:
                {
                    // Share
                    if (shareAllowed)
                    {
                        if (playlist != null)
                        {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null)
                            {
                                String text = buildNowPlayingText(track);
                                // When the track text is empty, the shared text names the app
                                // instead.
                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 11:
                {
                    // Download and play
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        // Only tracks that can be downloaded and are not live streams qualify; for
                        // any other track this does nothing.
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                        {
                            // Download, then play. The play intent is wrapped in a PendingIntent
                            // that is handed to the cache service along with the uri and autoplay
                            // set. It carries the playlist id, the manager prefix, the title and a
                            // second PendingIntent that reloads the playlist file. Each
                            // PendingIntent gets its own code from RequestCodes.next(), so the two
                            // are not matched to each other.
                            int playRequestCode = RequestCodes.next();
                            String title = selectedItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                            if (playlist != null)
                            {
                                playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio252444_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio252444_PlaylistManager.createLoadIntent(this, "Radio252444_playlist.json");
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                            if (autoplayIntent != null)
                            {
                                // With a bound cache service the call is made directly; otherwise
                                // a DOWNLOAD intent carrying the same data starts the service.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(selectedItem.uri, false, true, autoplayIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                                // Analytics values are computed but not sent.
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12:
                {
                    // Download only
                    if (playlist != null)
                    {
                        final AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                        {
                            // Download without playing: AUTOPLAY is false and no play intent is
                            // attached.
                            if (audioCacheService == null)
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            else
                            {
                                audioCacheService.download(selectedItem.uri);
                            }
                        }
                    }
                    break;
                }
                case 13:
                {
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null)
                        {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15:
                {
                    playTrack(trackIndex);
                    // Analytics values are computed but not sent.
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16:
                {
                    // Pause
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex))
                    {
                        // Only the row that is current in the service's list can be paused. For
                        // any other row the intent stays null and nothing is sent.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                    }
                    if (intent != null)
                    {
                        startService(intent);
                    }
                    break;
                }
                case 17:
                {
                    // Stop
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                    }
                    if (intent != null)
                    {
                        startService(intent);
                    }
                    break;
                }
                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        // For the current track, playback stops before the cache size is set to 0.
                        // For other rows only the size is reset, and only with a bound cache
                        // service. The list redraws if either of these happened.
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                            {
                                audioCacheService.setSize(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setSize(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19:
                {
                    // Delete downloaded file
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null)
                        {
                            // Deletes through the bound cache service when there is one; otherwise
                            // a DELETE intent starts the service.
                            if (audioCacheService == null)
                            {
                                Intent deleteIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", selectedItem.uri);
                                startService(deleteIntent);
                            }
                            else
                            {
                                audioCacheService.delete(selectedItem.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                {
                    return super.onContextItemSelected(item);
                }
            }
        }
        return true;
    }

    /**
     * Sets up the screen in a fixed order. The controls are inflated before their buttons are
     * looked up, and the recycler and its layout manager exist before refreshAdapter can use them.
     * Saved state is read before the playlist load, so the maxAge and refresh flags reflect it. A
     * playlist that can be expanded goes through the manager service and arrives by broadcast;
     * otherwise it is built from the resource arrays at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252444_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated root keep the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The accent colour is read only once per instance.
        if (themeColor == -1)
        {
            themeColor = AppInfo.getAccentColor(this);
        }
        boolean progress = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending track means the progress dialog was open. This is kept for the
            // maxAge choice below.
            progress = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so an autoplay request does not repeat
        // when the activity is recreated from saved state.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Load playlist from resources or JSON file.
        if (!Radio252444_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio252444_track_types, R.array.Radio252444_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // 0 when the info dialog or a fetch was open; otherwise one day, 86,400,000 ms.
                long maxAge = showingTrackInfo || progress? 0L: 24 * 60 * 60 * 1000L;
                loadPlaylist(maxAge);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio252444/radio_playlist_76";
                Playlist.PlaylistExpander expander = builder.fromResources(this,
                        R.array.Radio252444_track_files,
                        R.array.Radio252444_track_titles,
                        R.array.Radio252444_track_descriptions,
                        R.array.Radio252444_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }
        else
        {
            // The manager is already busy, so no second load starts. On a fresh start the flags
            // are worked out here; after recreation the saved values stay.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio252444_track_types, R.array.Radio252444_track_files);
                refreshNeeded = playlistExpandable;
            }
            // If the menu does not exist yet, the progress is put off through
            // startProgressWhenReady.
            if (Radio252444_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // If there is no display, rotation stays -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 takes the text colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Builds each managed dialog once. Id 3 is an indeterminate progress dialog; cancelling it
     * stops the running info task and clears the pending track. Id 2 inflates the info layout into
     * trackInfoView, which onPrepareDialog fills, and both its OK and its cancel clear
     * showingTrackInfo. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 3:
                {
                    // Progress dialog while track info is fetched.
                    ProgressDialog progress = new ProgressDialog(this);
                    dialog = progress;
                    progress.setMessage(getString(R.string.getting_track_info));
                    progress.setIndeterminate(true);
                    progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // With no task running, cancelling only dismisses the dialog and
                            // pendingTrackItem keeps its value.
                            if (pendingTask != null)
                            {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    break;
                }
            case 2:
                {
                    // Track info dialog.
                    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                            null);
                    dialog = new android.support.v7.app.AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton)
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
                            })
                            .create();
                    break;
                }
            default:
                {
                    dialog = super.onCreateDialog(id);
                }
        }

        return dialog;
    }

    /**
     * Inflates the options menu and adjusts two items. Share is pinned when showShareAction is set
     * and removed otherwise. Refresh is kept only when refreshNeeded, and progress requested
     * before the menu existed is shown now. The superclass call with false finishes building the
     * menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info task and drops the service reference before the superclass teardown;
     * unbinding happens in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items not handled here go to the superclass. Refresh saves the scroll position and expands
     * the list again from resources. Share prefers the service's now-playing text, then the
     * playlist's current item, then the app name. The shuffle items leave handled false, so after
     * switching mode they also reach the superclass. The repeat items count as handled only when
     * there is a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId)
        {
            case R.id.refresh:
                {
                    saveListPosition();
                    loadPlaylistFromResources();
                    // Analytics values are computed but not sent.
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
            case R.id.share:
                {
                    String text = "";
                    if (audioService != null && audioService.hasCurrentTrack())
                    {
                        String title = audioService.getNowPlayingText();
                        // The service's no_track placeholder is not shared.
                        if (title != null && title.length() > 0 &&
                                !title.equals(getString(R.string.no_track)))
                        {
                            text = getString(R.string.listening_to, title);
                        }
                        AudioItem track = audioService.getCurrentItem();
                        // A remote track's uri is appended after a space, or stands alone when
                        // there was no title text.
                        if (track != null && track.isRemote())
                        {
                            if (text.length() > 0)
                            {
                                text += " ";
                            }
                            text += track.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                    if (text.length() == 0)
                    {
                        text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                    break;
                }
            case R.id.shuffle_mode_on:
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                    break;
                }
            case R.id.repeat_mode_off:
                {
                    if (playlist != null)
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, null);
                        handled = true;
                    }
                    break;
                }
            case R.id.repeat_mode_all:
                {
                    if (playlist != null)
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                        handled = true;
                    }
                    break;
                }
            case R.id.repeat_mode_single:
                {
                    if (playlist != null)
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                        handled = true;
                    }
                    break;
                }
            case R.id.goto_current_track:
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                    break;
                }
            case R.id.stop:
                {
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    handled = true;
                    break;
                }
        }
        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saved here so that restoreListPosition can scroll back to the same place.
        saveListPosition();
        configChanging = false;
    }

    /**
     * Id 2 copies the trackInfo fields into the dialog. Artist, album, year, stream stats and
     * description each have a heading, a divider and a text that are hidden together when the text
     * is null or empty, and a missing title shows track_has_no_title. Id 3 starts the fetch for
     * pendingTrackItem and picks the task by the kind of track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                {
                    // Nothing to fill unless showingTrackInfo is set and the view has been
                    // inflated.
                    if (!showingTrackInfo || trackInfoView == null)
                    {
                        break;
                    }
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.GONE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.GONE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.GONE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.GONE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null)
                            {
                                // Posted so the scroll runs after layout, once the text's height
                                // is known.
                                scroll.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.GONE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                {
                    final AudioItem item = pendingTrackItem;
                    if (item != null)
                    {
                        // Live streams ask the server for stats with StreamInfoTask2. Assets are
                        // read through AssetInfoTask with a file descriptor, and other files use
                        // StreamInfoTask on the uri. Each path stores its task in pendingTask so
                        // that a cancel can reach it.
                        if (item.type.isLiveStream())
                        {
                            if (isDifferentFromLastFailedUrl(item.uri))
                            {
                                pendingTrackItem = item;
                                StreamInfoTask2 task = new StreamInfoTask2(new StreamInfoTask2.DownloadListener2()
                                {
                                    @Override
                                    public void onStreamStats(StreamStats stats)
                                    {
                                        Radio252444.this.showTrackInfo(item, stats);
                                    }

                                    @Override
                                    public void onError(String uri, int code)
                                    {
                                        // Only I/O and parse errors mark the URL as failed. Any
                                        // error closes the progress dialog and shows a toast.
                                        if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE)
                                        {
                                            lastFailedUrl = uri;
                                        }
                                        pendingTask = null;
                                        pendingTrackItem = null;
                                        removeDialog(3);
                                        Toast.makeText(Radio252444.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                                pendingTask = task;
                                task.execute(new String[]{item.uri});
                            }
                            else
                            {
                                // Getting stream stats for this URL failed before.
                                showTrackInfo(item, StreamStats.empty());
                            }
                        }
                        else
                        {
                            pendingTrackItem = item;
                            TrackInfoListener callback = new TrackInfoListener()
                            {
                                @Override
                                public void onTrackInfo(TrackInfo info)
                                {
                                    showTrackInfo(item, info);
                                }
                            };
                            // Assets are opened as file descriptors from the APK; anything else is
                            // read by uri.
                            if (item.isAsset())
                            {
                                AssetInfoTask task = new AssetInfoTask(callback);
                                pendingTask = task;
                                try
                                {
                                    String path = item.uri;
                                    // Asset paths are relative to the playlist folder. For folder
                                    // "sounds" and uri "a.mp3" the asset opened is "sounds/a.mp3".
                                    // A null or empty folder, or no playlist yet, leaves the uri
                                    // unchanged.
                                    String parent = playlist != null ? playlist.folder : null;
                                    if (parent != null && !"".equals(parent))
                                    {
                                        path = parent + "/" + path;
                                    }
                                    // openFd throws IOException when the asset cannot be opened as
                                    // a descriptor. The catch then opens the dialog with only the
                                    // title and description.
                                    task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                                }
                                catch (IOException e)
                                {
                                    e.printStackTrace();
                                    pendingTask = null;
                                    pendingTrackItem = null;
                                    if (handler != null)
                                    {
                                        handler.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                removeDialog(3);
                                                trackInfoTitle = item.title;
                                                trackInfoShoutcast = "";
                                                trackInfoArtist = "";
                                                trackInfoAlbum = "";
                                                trackInfoYear = "";
                                                trackInfoDescription = item.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(2);
                                            }
                                        });
                                    }
                                    return;
                                }
                            }
                            else
                            {
                                StreamInfoTask task = new StreamInfoTask(callback);
                                pendingTask = task;
                                task.execute(new String[]{item.uri});
                            }
                        }
                    }
                    else
                    {
                        // With no pending track there is nothing to fetch, so the progress dialog
                        // is removed on the next pass of the main loop.
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * When the activity returns from being stopped, a playlist that can be expanded is refreshed
     * according to the manager's status. After an expansion it is expanded again from resources,
     * and after a save it is reloaded with a one-day max age. Other statuses, and playlists that
     * cannot be expanded, are left as they are.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Expand the playlist again or reload the saved one.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio252444_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                loadPlaylistFromResources();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks a configuration change, so code that runs before the next onPause can tell it apart
     * from leaving the screen.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the fields that onCreate reads back, under the same keys. The scroll position is read
     * live from the dialog's scroll view only while the dialog is showing; otherwise no
     * TrackInfoScrollY entry is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Reading the position now lets the description reopen at the same place after recreation.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service once per start, and serviceBinding blocks a second bind while one is
     * pending. The three receivers register with the local broadcast manager, so they hear only
     * broadcasts sent through it inside this process. updatePlaybackUi does nothing while
     * audioService is null.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playbackType = PodcastPreferences.getPlayerType(this);

        // onServiceConnected fills audioService, sets serviceBound and then reconciles the
        // playlists.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev542436.app514676.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252444.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252444.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252444.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252444.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Undoes onStart. It saves a playlist that can be expanded unless the manager is already
     * saving or expanding, cancels the cache sync task, stops the blinking, unbinds, unregisters
     * all three receivers and removes progress ticks posted to the time view. The cached title and
     * seek bar views are cleared so they are looked up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Radio252444_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistFile();
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (blinker != null)
        {
            blinker.stop();
        }
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (currentTimeView != null)
        {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // A null titleView also makes the next updatePlaybackUi set the title from the service
        // again.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int listBackgroundColor, int listTextColor)
    {
        // -1 means there is no background colour, and the controls keep their own.
        if (listBackgroundColor != -1)
        {
            toolbarColor = listBackgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(listTextColor);
    }

    /**
     * The body is empty, so the superclass implementation does not run.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    // Service Connection for AudioService
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // The binder gives the service instance. The method then refreshes the controls, starts
        // blinking if this playlist is paused, reconciles the playlists and runs any waiting
        // autoplay.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder b = (ServiceBinder)binder;
            audioService = (AudioService) b.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // Blink time text if playlist is paused.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            // Use the service's playlist if it matches ours, otherwise attach ours to the service,
            // then handle a pending autoplay request.
            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                // If the service holds a different non-empty playlist, neither branch runs and
                // ours is not attached. An empty or missing service list takes ours.
                if (serviceList != null && serviceList.size() != 0)
                {
                    if (playlist.isSamePlaylist(serviceList))
                    {
                        // Sharing the service's instance lets the adapter see the current index
                        // and state that the service updates.
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else
                {
                    // Attach our playlist to AudioService.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit index takes priority over autoPlayPending, and both are cleared
                // after playing.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; the audioService reference remains.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    // Service connection for AudioCacheService
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Calls preload on the shared "audio_cache.dat" file and then switchTo on this activity's
        // own cache file, in that order.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder b = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService) b.serviceRef.get();
            cacheBound = true;
            audioCacheService.preload("audio_cache.dat");
            audioCacheService.switchTo("Radio252444_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            pendingDownload = null;
        }
    };

    // <editor-fold desc="Private Classes" defaultstate="collapsed">
    // Receiver for AudioService broadcasts
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every broadcast is ignored while the service does not hold this playlist, so playback
         * started from another screen does not change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // No updates or announcements for other playlists' tracks.
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name; Enum.valueOf throws for any other
                // string and for null.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState)
                {
                    // Stopped puts the seek bar and time back to 0:00, shows play and ends the
                    // blinking with the text visible. The title is blanked unless it already shows
                    // no_track.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // Ensure time text is visible.
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Preparing shows the new now-playing text and the pause button before the
                    // audio starts.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // Ensure time text is visible.
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing:
                    {
                        // updatePlaybackUi also schedules the one-second progress ticks.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        // Ensure time text is visible.
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        // Blink time text while paused.
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    }
                }
                // Rows show a state for each track, so the list redraws after each state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action))
            {
                // Both branches update the time text, but only the first moves the seek bar.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no_track placeholder.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else
                {
                    // Ignore the track title after the stop command.
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action))
            {
                // The error message replaces the title; a null message is ignored.
                String errorText = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                if (errorText != null)
                {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    // Receiver for AudioCacheService downloads
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Receiver for ringtone setting
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Registered in onStart for RINGTONE_SET and ERROR from SetRingtoneService. Both
            // branches are empty, so receiving either changes nothing on screen.
            String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Ringtone set successfully.
            }
            else if ("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action))
            {
                // Ringtone could not be set.
            }
        }
    }

    // Receiver for playlist loaded/saved
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles the manager's answers. LOADED and EXPANDED put the new list in place and
            // pass it to the service, NOT_LOADED falls back to expanding from resources, and ERROR
            // hides the refresh progress after a failed expansion.
            String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.Radio252444.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Whether the service is playing (or has no) playlist matching ours.
                boolean playingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // playingThisPlaylist and both modes are worked out before the playlist field is
                // replaced, because all of them read the current list. A service with no playlist
                // counts as a match.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio252444_PlaylistManager.getLoadedPlaylist();
                if (loaded != null)
                {
                    // A loaded playlist keeps the current repeat mode (OFF with no list) and takes
                    // its shuffle mode from getPlaylistMode.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // The loaded list is handed back to the manager to be saved to the JSON file.
                    savePlaylistFile();
                    if (playingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        // Remind the user the player is paused.
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev542436.app514676.Radio252444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing was loaded, so the list is expanded from the resource arrays and the
                // answer comes back as PLAYLIST_EXPANDED.
                loadPlaylistFromResources();
            }
            else if ("com.mivorio.dev542436.app514676.Radio252444.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Whether the service is playing (or has no) playlist matching ours.
                boolean playingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio252444_PlaylistManager.getLoadedPlaylist();
                if (loaded != null)
                {
                    // Same steps as LOADED but without saving here, since the expand intent
                    // already sets SAVE_AFTER_EXPANDING. The refresh progress is hidden even when
                    // nothing was loaded.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (playingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.mivorio.dev542436.app514676.Radio252444.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev542436.app514676.Radio252444.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusValue = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (statusValue != null)
                {
                    // STATUS must be a PlaylistStatus name, or valueOf throws. Only
                    // ERROR_EXPANDING hides the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Background task that brings AudioCacheService entries in line with the files on disk and
     * with the player. activity must be set before execute, since no constructor takes it. For
     * each track with a cache entry, the cached flag is cleared when the file is missing, and
     * DOWNLOADED entries are marked cached or reset to NONE. With the audio service bound, QUEUED
     * entries are downloaded and entries for tracks no longer playing become STOPPED; the current
     * track gets STREAMING, PLAYING or PAUSED.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio252444 activity;
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Sync cache states with the playlist and the player in the background.
            boolean updated = false;
            Playlist listToCache = activity.playlist;
            if (listToCache != null && activity.audioCacheService != null)
            {
                // This local hides the class constant and holds the CacheSettings value. With
                // caching disabled, every cache file counts as missing.
                boolean enabled = CacheSettings.isCacheEnabled();
                boolean queueItemsOnSync = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, sameTrack is only used together with
                    // playingThisPlaylist, which is then false.
                    AudioItem playingTrack = playingThisPlaylist?
                            activity.audioService.getCurrentItem():
                            AudioItem.empty();
                    int listSize = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so a cancel from onStop ends it
                    // between tracks.
                    for (int i = 0; i < listSize && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String url = track.uri;
                            boolean sameTrack = track.isSameAs(playingTrack);
                            if (activity.audioCacheService.hasEntry(url))
                            {
                                CacheItem item = activity.audioCacheService.getItem(url);
                                if (item.cached)
                                {
                                    boolean exists = false;
                                    if (enabled)
                                    {
                                        exists = activity.audioCacheService != null &&
                                                item.fileName != null &&
                                                item.fileName.length() > 0 &&
                                                new File(activity.audioCacheService.getCachePath(item.fileName)).exists();
                                    }
                                    if (!exists)
                                    {
                                        activity.audioCacheService.setFlag(url, false);
                                        updated = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean exists = false;
                                    if (enabled)
                                    {
                                        exists = activity.audioCacheService != null &&
                                                item.fileName != null &&
                                                item.fileName.length() > 0 &&
                                                new File(activity.audioCacheService.getCachePath(item.fileName)).exists();
                                    }
                                    if (exists)
                                    {
                                        activity.audioCacheService.setFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = item.state;
                                if (queueItemsOnSync && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isDownloadable() && !track.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    if (!playingThisPlaylist || !sameTrack)
                                    {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current track's state comes from the player and is written
                            // whether or not the track already had a cache entry.
                            if (playingThisPlaylist && sameTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the file checks run.
                    int listSize = activity.playlist.size();
                    for (int i = 0; i < listSize && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String url = track.uri;
                            if (activity.audioCacheService.hasEntry(url))
                            {
                                CacheItem item = activity.audioCacheService.getItem(url);
                                if (item.cached)
                                {
                                    boolean exists = false;
                                    if (enabled)
                                    {
                                        exists = activity.audioCacheService != null &&
                                                item.fileName != null &&
                                                item.fileName.length() > 0 &&
                                                new File(activity.audioCacheService.getCachePath(item.fileName)).exists();
                                    }
                                    if (!exists)
                                    {
                                        activity.audioCacheService.setFlag(url, false);
                                        updated = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean exists = false;
                                    if (enabled)
                                    {
                                        exists = activity.audioCacheService != null &&
                                                item.fileName != null &&
                                                item.fileName.length() > 0 &&
                                                new File(activity.audioCacheService.getCachePath(item.fileName)).exists();
                                    }
                                    if (exists)
                                    {
                                        activity.audioCacheService.setFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            return Boolean.valueOf(updated);
        }
        @Override
        protected final void onCancelled()
        {
        }
        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the main thread. The list redraws only when the task was not cancelled and
            // something changed.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    // </editor-fold>

    // <editor-fold desc="Utility Methods" defaultstate="collapsed">

    private static String getAnalyticsEventName()
    {
        // Gives "radio_event": "Radio" in lower case followed by "_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a fresh expansion of the playlist from the resource arrays in the manager service and
     * shows refresh progress until PLAYLIST_EXPANDED or an ERROR broadcast hides it. The intent
     * carries the resource ids and the JSON file name and asks for a save after expanding.
     */
    private void loadPlaylistFromResources()
    {
        Intent expand = new Intent("com.mivorio.dev542436.app514676.Radio252444.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio252444_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio252444/radio_playlist_76";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // The manager gets the built playlist through its static slot before the EXPAND intent
        // starts it.
        Radio252444_PlaylistManager.setLoadedPlaylist(builder.build());
        expand.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252444_track_files);
        expand.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252444_track_titles);
        expand.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252444_track_descriptions);
        expand.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252444_track_types);
        expand.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252444_playlist.json");
        expand.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        showRefreshAction();
    }

    // Attaches a newly loaded playlist to AudioService, keeping the service's current track.
    private void syncServicePlaylist(Playlist loaded)
    {
        // Callers assign the loaded list to the playlist field before calling, so the equals
        // check compares the service's list with the list passed in.
        if (audioService != null && loaded != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.prepare();
                // If these playlists are identical, we can use them as is.
                // Otherwise, we need to find the counterpart for the current index.
                if (!serviceList.equals(playlist))
                {
                    if (!serviceList.isSamePlaylist(loaded))
                    {
                        return;
                    }
                    // Example: the service list has current index 3, but the item there is not the
                    // service's current item. The loaded list is then searched for that item, and
                    // if that fails, for its uri. A match such as index 5 becomes the loaded
                    // list's current index; no match leaves the index as it was.
                    int newIndex = serviceList.getCurrentIndex();
                    if (newIndex == -1 ||
                            !AudioItem.areSame(serviceList.getItem(newIndex), audioService.getCurrentItem()))
                    {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null)
                        {
                            newIndex = loaded.indexOf(nowPlaying);
                            if (newIndex == -1)
                            {
                                newIndex = loaded.indexOfUri(nowPlaying.uri);
                            }
                        }
                        else
                        {
                            newIndex = -1;
                        }
                    }
                    if (loaded.isValidIndex(newIndex))
                    {
                        loaded.setCurrentIndex(newIndex);
                    }
                }
                // The player state is copied whenever the service has a list, identical or not.
                loaded.playerState = audioService.getState();
            }
            // Also reached when the service has no playlist, which attaches the loaded list
            // directly. A different playlist returned above and is not attached.
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter the first time or gives it the current playlist, then scrolls back to
     * the saved position. With both playlist and service present, it handles a waiting autoplay.
     * Without the service, autoplay is left to onServiceConnected.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio252444));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the saved row position each time the list is set.
        restoreListPosition();
        if (playlist != null && audioService != null)
        {
            // Only start the initial track if the service is stopped, or paused on another playlist.
            if (autoPlayTrackIndex >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay runs only when the service is stopped or is paused on another list.
                // autoPlayTrackIndex is cleared even when it does not play.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else if (autoPlayPending)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }
            else
            {
                // Leave service as we found it if service is active.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Stores the text before showing it, so statusText holds the last title even when the view is
     * missing.
     */
    private void setTrackTitle(String message)
    {
        statusText = message;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(message);
        }
    }

    private void setCurrentTimeText(String timeString)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Chooses the text colour for the controls: the given colour, or with -1 the toolbar theme's
     * text colour, keeping the earlier value if the theme attribute resolves to 0. It then tints
     * the play, pause and stop icons and colours the title and time text.
     */
    private void applyToolbarColor(int color)
    {
        // Without a given color, take the text color from the toolbar theme.
        if (color == -1)
        {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                textColorOverride = color;
            }
        }
        else
        {
            textColorOverride = color;
        }

        toolbarTextColor = textColorOverride;

        {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                // toolbarTextColor takes the theme's accent, with textColorOverride as the
                // fallback.
                toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), textColorOverride);
            }
            ImageView indicator = (ImageView)findViewById(R.id.play);
            if (indicator != null)
            {
                // SRC_IN keeps the icon's shape and fills it with the colour.
                indicator.setColorFilter(textColorOverride, PorterDuff.Mode.SRC_IN);
            }
            indicator = (ImageView)findViewById(R.id.pause);
            if (indicator != null)
            {
                indicator.setColorFilter(textColorOverride, PorterDuff.Mode.SRC_IN);
            }
            TextView titleView = (TextView)findViewById(R.id.track_title);
            if (titleView != null)
            {
                titleView.setTextColor(textColorOverride);
            }
            TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
            if (currentTimeTextView != null)
            {
                currentTimeTextView.setTextColor(textColorOverride);
            }
            indicator = (ImageView)findViewById(R.id.stop);
            if (indicator != null)
            {
                indicator.setColorFilter(textColorOverride, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * A named preferences file, shared by everything that opens it by this name, unlike the
     * activity-private file used for the list position.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Takes the mode from the local playlist first, then from the service, and falls back to
     * SEQUENTIAL. A playlist whose mode is null returns null.
     */
    private Playlist.ShuffleMode getPlaylistMode()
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
     * getPreferences uses a file private to this activity. Without a saved index the list scrolls
     * to 0.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition()
    {
        // Save where we were when this activity pauses so it will look the same when it resumes.
        if (layoutManager != null)
        {
            // The first fully visible row. NO_POSITION, for example on an empty list, is stored as
            // 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Apps targeting API 23 or later need the runtime WRITE_SETTINGS grant, which older versions
     * do not ask for.
     */
    private boolean canWriteSettings()
    {
        return android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }

    /**
     * True whenever the service holds a list that isSamePlaylist matches with ours, whether that
     * list is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Only PHONE_TYPE_NONE counts as no phone, and a missing TelephonyManager counts as a phone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager =
                ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh item's action view to show progress. Before the menu exists, the request
     * is recorded for onCreateOptionsMenu instead.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress if the item exists and drops any request that was put off.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Checks, in order, that external storage is mounted, that the index is valid and that the
     * track is not a live stream. It then hands the item, the playlist folder and the sound type
     * to SetRingtoneService, whose answer reaches SetRingtoneReceiver. Each failed check shows a
     * toast and sends nothing.
     */
    private void applyAsSound(int trackIndex, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                final AudioItem selectedItem = playlist.isValidIndex(trackIndex)? playlist.getItem(trackIndex): null;
                if (selectedItem == null)
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
                if (selectedItem.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Notification and alarm sounds work on any device; a ringtone needs a phone
                // radio.
                if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
                {
                    Intent setter = new Intent(this, SetRingtoneService.class);
                    setter.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    setter.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setter.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setter);
                }
                else
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hands the current playlist to the manager's static slot, then starts SAVE for the JSON file.
     * Completion comes back as PLAYLIST_SAVED.
     */
    private void savePlaylistFile()
    {
        Intent save = new Intent("com.mivorio.dev542436.app514676.Radio252444.PlaylistManager.action.SAVE", null, this, Radio252444_PlaylistManager.class);
        save.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252444_playlist.json");
        Radio252444_PlaylistManager.setLoadedPlaylist(playlist);
        startService(save);
    }

    /**
     * Maps a RingtoneManager type to its display name. Any type other than ringtone, notification
     * or alarm throws; applyAsSound receives only those three from the shown callers.
     */
    private String getSoundTypeName(int type)
    {
        int id;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                id = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                id = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(id);
    }

    /**
     * Moves the current index to the chosen row even when the service is missing, so the highlight
     * follows the click. With a service and a valid adapter item, it attaches the playlist and
     * sends the play action with the index.
     */
    private void playTrack(int trackIndex)
    {
        // Always point the playlist back to wherever we clicked.
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The adapter's item for the index; null when there is no adapter or no such row.
        AudioItem selectedItem = adapter != null? (AudioItem)adapter.getItem(trackIndex): null;
        if (selectedItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Look up the title view again so the new track title gets shown.
            titleView = null;

            // When not bound yet, it binds with the same play intent, and onServiceConnected
            // refreshes the controls then.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Acts only while the service holds this playlist. It shows the service's title if the view
     * was reset, the position as text, the play or pause button, and starts one-second progress
     * ticks while playing. Removing the callback before posting keeps only one tick chain running
     * on the time view.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                if (titleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // A position of -1 shows "0:00". The first progress tick is scheduled one second
                // ahead, and only while playing.
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1? TimeFormatter.format(position): "0:00");
                if (audioService.isPlaying() && currentTimeView != null)
                {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Each tick reads the service position, moves the seek bar and time text, and posts itself
     * again 1000 ms later while playing. A position of -1 shows "0:00". With no service the chain
     * ends.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
            {
                return;
            }
            if (seekBar != null)
            {
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // When playback stops or pauses, no further tick is posted, so the chain ends by
                // itself.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                int position = audioService.getPosition();
                if (position != -1)
                {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // </editor-fold>

}
