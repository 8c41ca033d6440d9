/*
 * Shows a radio playlist and drives a bound audio playback service with play, pause, stop,
 * previous and next intents, mirroring its state in the toolbar controls and the list rows. The
 * playlist is either built straight from resource arrays or, when expandable, loaded, expanded and
 * saved by a playlist-manager service that reports back through local broadcasts. Broadcasts from
 * the audio service update the title, elapsed time, seek bar and buttons, but only while the
 * service plays this activity's playlist. Context-menu actions set a track as a ringtone,
 * notification or alarm sound behind permission steps, share it, manage its cache entry, or fetch
 * track info for a dialog. Binding and receiver registration happen in onStart and are undone in
 * onStop.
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
import android.graphics.Color;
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

public class Radio252417 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so every instance of this activity shares it; isToolbarEnabled returns it to the
     * base class.
     */
    private static boolean toolbarEnabled = true;

    /**
     * One checker shared by all instances; isParentReachable asks it whether the parent screen can
     * be reached, passing "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Obtained in onCreate. All three receivers are registered on it in onStart and unregistered
     * in onStop, so they only hear local broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * -1 means not yet known; onCreate replaces it with the app's accent color. The share paths
     * pass it to AppInfo.getAppName when building the fallback text.
     */
    int themeColor = -1;

    /**
     * pendingPermRequest holds the sound kind (1 ringtone, 2 notification, 3 alarm) and doubles as
     * the permission request code. pendingPermIndex holds the track index. -1 in both means nothing
     * is pending, and every path that ends a request resets both together.
     */
    private int pendingPermRequest = -1;
    private int pendingPermIndex = -1;

    /**
     * Reconciles cache records in the background; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart creates
     * one only when the field is null and onStop nulls it after unregistering, so two onStart
     * calls without an onStop in between never register twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Looked up lazily by setTimeText. The blinker toggles its visibility while paused, and
     * progressUpdater is posted on it when no seek bar is known.
     */
    private TextView currentTimeView;
    /**
     * Cached lookup of the title view. playTrack and onStop set it to null, and syncPlayerUi only
     * rewrites the title while it is null, so clearing it is what makes the next sync pull fresh
     * now-playing text from the service.
     */
    private TextView titleView;
    /**
     * Found only in the Stopped branch of the audio receiver and cleared in onStop;
     * progressUpdater and the position broadcast fall back to the time text when it is null.
     */
    private SeekBar seekBar;
    /**
     * Created by onCreateDialog(2), filled by onPrepareDialog(2), and read by onSaveInstanceState
     * for the current scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog. onSaveInstanceState captures it from the live
     * view, onCreate restores it (default 0), and onPrepareDialog scrolls back to it;
     * showTrackInfoAsync resets it to 0 for new info.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment showTrackInfoAsync opens dialog 2 until OK or cancel. It is saved
     * across recreation, guards onPrepareDialog(2), and makes onCreate load the playlist with a
     * max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. It is set before showDialog(3), cleared when the
     * result is shown or the lookup is cancelled, and saved as a parcelable so a recreated
     * activity can tell a lookup was running.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup task; the progress dialog's cancel listener and onDestroy cancel it
     * with interruption.
     */
    TrackInfoTask pendingTask;
    /**
     * Stream uri whose last stats lookup failed with code -1 or -3; isNewSource compares against
     * it so that source is not queried again. volatile makes writes from the lookup listeners
     * visible to every thread that reads it.
     */
    volatile String lastBadSource;

    /**
     * Set to null when the cache service disconnects.
     */
    private TrackInfoLoader cacheLoader;

    /**
     * The playlist shown in the list. Load and expand broadcasts replace it, and
     * onServiceConnected may swap in the service's own instance when both describe the same list,
     * after which both sides share one object.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Re-read from preferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Whether the track resources must go through the playlist manager. It picks the load path in
     * onCreate, triggers reload or re-expansion in onRestart and saving in onStop, and is kept in
     * saved state.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both playlist and service exist; onCreate resets it to false,
     * and refreshAdapter or onServiceConnected consume it.
     */
    private boolean autoPlayPending;
    /**
     * Set true when a non-configuration instance is retained and back to false in onPause.
     */
    private boolean pausedForRetain;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Non-null only after onCreateOptionsMenu ran with needRefresh true; expanding its action view
     * shows refresh progress.
     */
    private MenuItem refreshMenuItem;

    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; every use here
     * checks it for null first.
     */
    private AudioService audioService;
    /**
     * Created once on first use and reused, with only its text replaced for each message.
     */
    private Toast toast = null;
    /**
     * Color.WHITE is 0xFFFFFFFF; masking with 0xdfffffff gives 0xDFFFFFFF, white at alpha 223 of
     * 255. applyToolbarTheme overwrites it with the theme or swatch text color.
     */
    private int toolbarColor = Color.WHITE & 0xdfffffff;
    /**
     * Accent variant of toolbarColor, computed in applyToolbarTheme from the toolbar theme.
     */
    private int toolbarColorAlt = Color.WHITE & 0xdfffffff;
    /**
     * Background color for the music controls, stored by onToolbarSwatchReady when a swatch is
     * supplied.
     */
    private int toolbarSwatch;

    /**
     * Set when the cache service connects. While it is null, download and delete requests go to
     * the cache service as startService intents instead of direct calls.
     */
    private AudioCacheService audioCacheService;

    /**
     * Last text passed to setTitleText, even when no title view was found. It is saved and
     * restored, and compared with the no_track string when the service stops.
     */
    private String statusText;

    /**
     * serviceBound is true between onServiceConnected and onStop; serviceBinding is set when
     * bindService is issued, so onStart does not bind a second time while a connection is still
     * pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * True between connect and disconnect callbacks of cacheConnection.
     */
    private boolean cacheBound;

    /**
     * These flags gate both adding the context-menu entries and acting on them. With ringtone,
     * notification and alarm false, only the share entry (and track info) is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * Decides in onCreateOptionsMenu whether the share action is forced into the toolbar or
     * removed.
     */
    private boolean shareVisible = true;

    /**
     * Flipped on every blinker tick so the time view alternates between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, the
     * main thread, so posting to it moves lookup results onto the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at creation.
     */
    private int rotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. refreshAdapter
     * or onServiceConnected plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Records a request to show refresh progress made before the menu item existed;
     * onCreateOptionsMenu replays it, and it is kept in saved state.
     */
    private boolean progressRequested;
    /**
     * Whether the refresh menu entry is kept; set for expandable playlists.
     */
    private boolean needRefresh;

    /**
     * On connect the service is pulled out of the binder, the controls are synced, and a paused
     * service on this playlist restarts the blinker. The playlist is then reconciled: an empty
     * service receives ours, and a service already holding the same list lends its instance to the
     * activity. Any pending autoplay runs last, once the service exists.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder sb = (ServiceBinder) binder;
            audioService = (AudioService) sb.serviceRef.get();
            serviceBound = true;
            syncPlayerUi();
            // isPlayingCurrent makes sure the blinker only reflects a pause of this activity's own
            // playlist.
            if (audioService != null && isPlayingCurrent())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }
            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, is given this list with player
                    // type 3 and autoplay off, so it does not start playing by itself.
                    if (servicePlaylist == null || servicePlaylist.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // When the service already holds the same list, the activity adopts the
                        // service's instance so current index and player state stay shared, and
                        // the adapter is pointed at it too.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // A specific track from the launching intent wins over the generic pending
                    // autoplay of track 0; each flag is cleared after use so the play happens only
                    // once.
                    if (autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending)
                    {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only serviceBound is cleared here.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is stored, "audio_cache.dat" is preloaded, and then the service
     * switches to this activity's own cache file; the preload comes first in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder sb = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) sb.serviceRef.get();
            cacheBound = true;

            audioCacheService.preload("audio_cache.dat");
            audioCacheService.switchTo("Radio252417_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Dropping the loader here means no stale loader is kept once the cache service is
            // gone.
            cacheLoader = null;
        }
    };

    /**
     * Each tick flips the elapsed-time view, making the time flash while playback is paused. The
     * Paused broadcast starts it; Playing, Stopped, Preparing and onStop stop it, and those
     * broadcast branches also force the view visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // updates the seek bar and elapsed time once a second while playing
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // The updater reschedules itself every 1000 ms only while the service reports playing,
            // so the loop ends by itself once playback stops. It posts on the seek bar when one is
            // known, otherwise on the time view.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 is shown as "0:00" instead of being formatted.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text changes.
                int position = audioService.getPosition();
                if (position != -1)
                {
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share and status text: the title, then a parenthesised list of the non-empty
     * album, artist and year, then the uri for remote items. For title "Song", no album, artist
     * "Band", year "1999" the text is "Song (Band, 1999)". The result is wrapped in the
     * listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String title = "";

        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                title = item.title;
                // Parentheses are added only when at least one of album, artist and year is
                // non-empty, with ", " between the parts that are present.
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items get their uri appended after a single space, for example "Song
                // (Band) http-uri".
                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                // An item with no title falls back to its uri alone, without the parenthesised
                // details.
                title = item.uri;
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Stores the pending pair first, then checks WRITE_EXTERNAL_STORAGE. If it is already granted,
     * the sound kind is mapped to a RingtoneManager type and dispatched at once. Otherwise it
     * either shows a rationale dialog or requests the permission directly, with the kind as
     * request code, and onRequestPermissionsResult finishes the job using the stored track index.
     */
    private void setSoundWithPermission(int type, int trackIndex)
    {
        pendingPermRequest = type;
        pendingPermIndex = trackIndex;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog appears only when the system says the user denied the
            // permission before.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                // deny
                                pendingPermRequest = -1;
                                pendingPermIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // pendingPermRequest was just set to the sound kind, so the
                                // request code lets onRequestPermissionsResult pick the right tone
                                // type.
                                ActivityCompat.requestPermissions(Radio252417.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermRequest);
                                break;
                            }
                            // Any button other than OK and Cancel ends the request the same way
                            // Cancel does.
                            default:
                            {
                                pendingPermRequest = -1;
                                pendingPermIndex = -1;
                                break;
                            }
                        }
                    }
                };
                // Dismissing the dialog with back or an outside touch also ends the request, so no
                // stale pair remains.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermRequest = -1;
                        pendingPermIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else
            {
                // The request code is the sound kind 1, 2 or 3, which the switch in
                // onRequestPermissionsResult maps back to a tone type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // Kind 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other
            // value does nothing.
            switch (type)
            {
                case 1:
                {
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                {
                    break;
                }
            }

            // The pair is reset after an immediate dispatch, as every path that ends a request
            // does.
            pendingPermRequest = -1;
            pendingPermIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON if it is younger than maxAgeMillis;
     * onCreate and onRestart pass 86400000 ms, 24 hours, and onCreate passes 0 while a track-info
     * dialog is showing or being restored. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252417.PlaylistManager.action.LOAD", null, this, Radio252417_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252417_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the pending lookup, then posts the work so all dialog changes run on the main thread.
     * It formats the title and stream stats, stores each section in the trackInfo fields, and
     * calls showDialog(2), which makes onPrepareDialog render them.
     */
    private void showTrackInfoAsync(final AudioItem item, final TrackInfo info)
    {
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
        {

            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog drops the managed progress dialog entirely, so it is not shown
                    // again if the activity is recreated.
                    Radio252417.this.removeDialog(3);
                    String shoutcast;
                    // Stats are used only for a real StreamStats instance that is not the shared
                    // empty one; the comparison is by identity.
                    if (info instanceof StreamStats && info != StreamStats.empty())
                    {
                        StreamStats streamStats = (StreamStats) info;
                        String newl = System.getProperty("line.separator");
                        // With item title "Radio X" and song "Track" the title becomes "Radio X",
                        // two platform line separators, then "Track".
                        if (streamStats.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + newl + newl + streamStats.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online; each stats line ends with the
                        // platform line separator except the last, the bitrate line.
                        shoutcast = getString(streamStats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newl;
                        shoutcast += getString(R.string.metadata_current_listeners, streamStats.currentListeners, streamStats.uniqueListeners) + newl;
                        shoutcast += getString(R.string.metadata_peak_listeners, streamStats.peakListeners) + newl;
                        shoutcast += getString(R.string.metadata_max_listeners, streamStats.maxListeners) + newl;
                        shoutcast += getString(R.string.metadata_bitrate, streamStats.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;

                    // Artist, album and year come from a file's tags; a stream has none, so their
                    // sections stay hidden.
                    trackInfoArtist = info != null ? info.artist : "";
                    trackInfoAlbum = info != null ? info.album : "";
                    trackInfoYear = info != null ? info.year : "";

                    // The description comes from the playlist item, not from the looked-up info.
                    trackInfoDescription = item.description;
                    // New info always opens scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewSource(item.uri);
                }
            });
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by its which argument; the
     * cancel listener covers dismissal without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * The pause button shows only when the service is playing and the playlist is this one; in
     * every other case the play button shows, so exactly one of the two is visible. Missing
     * buttons are looked up lazily and skipped if absent.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingCurrent();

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
     * False when the cache service is not bound or the name is null or empty; otherwise checks for
     * the file at the path the cache service gives for that name.
     */
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * True for any non-null source except the one that last failed; with lastBadSource null, every
     * non-null source counts as new.
     */
    private boolean isNewSource(String source)
    {
        return source != null && !source.equals(lastBadSource);
    }

    /**
     * Stores the pending pair and asks for confirmation. OK opens the system write-settings screen
     * for this app with request code 50, and onActivityResult resumes the chain through
     * setSoundWithPermission once writing is allowed; Cancel or dismissal resets the pair.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        pendingPermRequest = type;
        pendingPermIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        // deny
                        pendingPermRequest = -1;
                        pendingPermIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // grant
                        Intent intent;
                        intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri opens the screen on this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                    {
                        pendingPermRequest = -1;
                        pendingPermIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermRequest = -1;
                pendingPermIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    // carries the current track and player state over from the service's playlist
    private void mergeWithServicePlaylist(Playlist newPlaylist)
    {
        // Given a freshly loaded list, looks for the track the service is on and marks it current,
        // copies the player state, and hands the list to the service. Nothing happens without a
        // service or a new list.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service's list equals the one shown, the index search is skipped and
                // only the player state is copied.
                if (!servicePlaylist.equals(playlist))
                {
                    // A different list in the service leaves the service untouched.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it points at the item the service
                    // is actually on; otherwise the item is searched in the new list, first as an
                    // item and then by uri, with -1 when nothing matches.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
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
                    // An invalid index such as -1 leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied even when the index search was skipped.
                newPlaylist.playerState = audioService.getState();
            }
            // A service with no playlist of its own also receives the new list here.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the single reused toast shows the new text.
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
     * textColor -1 means derive the text color from the toolbar_theme attribute; if that attribute
     * resolves to 0 the previous color (initially 0xDFFFFFFF) stays. The alt color is the theme's
     * accent, falling back to the text color. Play, pause and stop are tinted, and the title and
     * time text are recoloured.
     */
    private void applyToolbarTheme(int textColor)
    {
        if (textColor == -1)
        {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else
        {
            toolbarColor = textColor;
        }
        toolbarColorAlt = toolbarColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            toolbarColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), toolbarColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null)
        {
            // SRC_IN paints the filter color through the icon's own alpha, so only its shape is
            // recoloured.
            button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);
        if (button != null)
        {
            button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(toolbarColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(toolbarColor);
        }

        button = (ImageView) findViewById(R.id.stop);
        if (button != null)
        {
            button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Runs a chain of checks, each ending with its own toast on failure: storage mounted, a
     * playlist present, a valid index, a non-live item, and telephony for ringtones. Only then is
     * SetRingtoneService started with the item, the playlist folder and the tone type; its result
     * comes back to SetRingtoneReceiver.
     */
    private void startSetRingtone(int trackIndex, int toneType)
    {
        if (isStorageMounted())
        {
            AudioItem toneItem = null;

            if (playlist != null)
            {
                if (playlist.isValidIndex(trackIndex))
                {
                    toneItem = playlist.getItem(trackIndex);
                }

                if (toneItem != null)
                {
                    if (!toneItem.type.isLiveStream())
                    {
                        // Only ringtones need telephony; notification and alarm sounds can still
                        // be set on a device without phone service.
                        if (!hasPhoneService() && toneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent toneIntent = new Intent(this, SetRingtoneService.class);
                            toneIntent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", toneItem);
                            toneIntent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            toneIntent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", toneType);

                            startService(toneIntent);
                        }
                    }
                    else
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(toneType)), Toast.LENGTH_LONG).show();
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
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(toneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the time view up lazily and skips silently if it does not exist.
     */
    private void setTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist to the index first, then acts only if the adapter has an item there and
     * the service exists. The playlist is handed over and a play intent carries the index.
     * Clearing titleView makes the next sync rewrite the title.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Without an adapter item or a service no intent is sent, but the playlist's current index
        // has already moved.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            // When not bound yet, the same intent is used to bind; the UI then syncs from
            // onServiceConnected instead of here.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlayerUi();
        }
    }

    /**
     * statusText is updated even when no title view exists, so saved state and the stopped-state
     * checks still see the latest text.
     */
    private void setTitleText(String text)
    {
        statusText = text;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Takes a RingtoneManager constant, not the sound kind 1 to 3; kind 3 arrives here as
     * TYPE_ALARM, which is 4. Values other than ringtone, notification and alarm throw, for
     * example 5 gives "Invalid type: 5".
     */
    private String getRingtoneTypeName(int toneType)
    {
        int nameId;
        if (toneType != RingtoneManager.TYPE_ALARM)
        {
            switch (toneType)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(toneType)));
            }
        }
        else
        {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    private static String getAnalyticsEvent()
    {
        // Lower-casing "Radio" yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the expander configuration, stores it in the manager's static current playlist, then
     * sends EXPAND with the four resource arrays, the save filename and a save-after-expanding
     * flag. The refresh progress stays up until a PLAYLIST_EXPANDED broadcast or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252417.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio252417_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio252417/radio_playlist_62";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The configuration is stored before the intent is sent.
        Radio252417_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252417_track_files);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252417_track_titles);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252417_track_descriptions);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252417_track_types);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252417_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the saved scroll position. Autoplay runs only when the service is stopped, or paused on
     * another list, so a playing or paused session of this list is not interrupted. autoPlayTrack
     * is cleared even when autoplay is skipped.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252417));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped, or paused on a different
                // playlist; a service playing another list is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The mode comes from the shown playlist first, then from the service, and is SEQUENTIAL when
     * neither exists.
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
     * Applies the mode to both the shown list and the service's list, which may be the same
     * object, then stores its name under "PLAYLIST_MODE"; commit writes synchronously. A non-empty
     * message is shown as a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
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
     * Sets the mode on the service and the shown list, stores its name under "REPEAT_MODE" with a
     * synchronous commit, and shows a non-empty message.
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
        SharedPreferences preferences = getAudioPreferences();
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
     * Reads "listIndex" from this activity's private preferences, 0 when absent, and scrolls the
     * list there.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Runs only when the layout manager exists. A position of -1, when no row is fully visible, is
     * stored as 0. Player state and current track are stored alongside when a playlist exists.
     */
    private void saveState()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
            {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Central gate for most UI updates: true only when a service and a playlist exist and the
     * service holds the same list.
     */
    private boolean isPlayingCurrent()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Before API 23 there is no write-settings permission, so writing counts as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, as on
        // devices without a cellular radio, counts as none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshAction()
    {
        // Without a menu item yet, the request is remembered and onCreateOptionsMenu shows it
        // later.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressRequested = false;
        }
        else
        {
            progressRequested = true;
        }
    }

    private void hideRefreshAction()
    {
        // The pending request is dropped whether or not the item exists.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRequested = false;
    }

    /**
     * Acts only when the service plays this list. The title is refreshed only while titleView is
     * null, the time shows the service position or "0:00", the progress loop is restarted while
     * playing, and the play or pause button is chosen.
     */
    private void syncPlayerUi()
    {
        if (audioService != null && isPlayingCurrent())
        {
            if (audioService.hasCurrentTrack())
            {
                if (titleView == null)
                {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null)
                {
                    // Removing before posting keeps a single progress loop running instead of
                    // stacking several.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist goes to the manager through its static setter before the SAVE intent, and the
     * manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252417.PlaylistManager.action.SAVE", null, this, Radio252417_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252417_playlist.json");
        Radio252417_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as -1 for a row no longer in the list, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses the row position as item id and the action as group id;
     * onContextItemSelected reads the group to pick the action and the id as the track index.
     * Group 6 is track info, and groups 1 to 4 appear only when their flags allow.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneService())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio252417_activity_title);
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

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is delegated to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return toolbarEnabled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result)
    {
        // Request code 50 is the return from the write-settings screen. The result code is not
        // read; permission is re-checked with canWriteSettings, and the chain continues to the
        // storage permission only while a request is pending.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermRequest != -1 && pendingPermIndex != -1)
                {
                    setSoundWithPermission(pendingPermRequest, pendingPermIndex);
                }
            }
            else
            {
                pendingPermRequest = -1;
                pendingPermIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, result);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop need the service. Previous and next go to the service when it plays
     * this list; otherwise they move the local index and redraw the rows. Shuffle toggles between
     * two modes, and repeat cycles through three.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The play intent carries the current index, or 0 when there is no playlist.
                intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);

                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingCurrent())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                // Without a service playing this list, only the local selection moves and no
                // playback starts.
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
        else if (id == R.id.next)
        {
            if (isPlayingCurrent())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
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
        else if (id == R.id.indicator_shuffle)
        {
            // Any mode other than SEQUENTIAL counts as on, so the toggle then switches back to
            // SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                String toast = getString(R.string.audio_shuffle_is_on);
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, toast);
            }
            else
            {
                String toast = getString(R.string.audio_shuffle_is_off);
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, toast);
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
            // mode counts as OFF, so the first press gives ONE_TRACK.
            Playlist.RepeatMode oldMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (oldMode)
            {
                case ALL_TRACKS:
                {
                    String toast = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, toast);
                    break;
                }
                case OFF:
                {
                    String toast = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toast);
                    break;
                }
                case ONE_TRACK:
                {
                    String toast = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toast);
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position, set by onCreateItemContextMenu; -1 means the item is
        // not one of these row entries.
        int id = item.getItemId();

        if (id == -1)
            return super.onContextItemSelected(item);

        int group = item.getGroupId();

        // Groups: 1 to 3 set a sound, 4 shares, 14 and 15 play, 16 pauses, 17 stops, 11 downloads
        // then plays, 12 downloads, 13 cancels a download, 18 resets the cached size, 19 deletes,
        // and 6 shows track info.
        switch (group)
        {
            case 1:
            {
                if (ringtoneAllowed)
                {
                    // Write-settings permission comes first; if missing, the system screen opens
                    // and onActivityResult continues with the storage permission step.
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(1, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, id);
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
                        setSoundWithPermission(3, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, id);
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
                        setSoundWithPermission(2, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;
            }
            case 4:
            {
                if (shareAllowed)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            // Uses the same text builder as the share action, with an app-name
                            // fallback when the text is empty.
                            String messageText = buildNowPlayingText(audioItem);
                            if (messageText.length() == 0)
                            {
                                messageText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", messageText);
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

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Both groups play the selected row.
            case 14:
            case 15:
            {
                playTrack(id);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }
            case 16:
            {
                if (audioService != null && playlist != null)
                {
                    // Pause acts only when the row is the current track of the list the service is
                    // playing.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17:
            {
                if (audioService != null && playlist != null)
                {
                    // Stop has the same guard as pause: only the current track of the playing
                    // list.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Download then play: a PLAY intent for this track, carrying the playlist id, the
            // manager's action prefix, the title and a load intent, is wrapped in a PendingIntent
            // that the cache service fires once the download is done. Live streams and
            // non-downloadable items are skipped.
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // A fresh request code keeps this PendingIntent from resolving to one
                        // created for another track.
                        int requestCode = RequestCodes.next();
                        String itemTitle = audioItem.title;

                        // playback intent to run once the download completes
                        Intent playIntent;
                        playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, Radio252417.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);

                        if (playlist != null)
                        {
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", Radio252417_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", itemTitle);
                        }
                        // also set load intent in case it has been lost...
                        Intent loadIntent = Radio252417_PlaylistManager.createLoadIntent(this, "Radio252417_playlist.json");
                        // The load intent gets its own request code, separate from requestCode, so
                        // the two PendingIntents never resolve to the same one.
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // Flags 0 use the default PendingIntent behaviour; a null result aborts
                        // with an error toast before any download starts.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }

                        if (audioCacheService != null)
                        {
                            // shortcut if already bound to cache service
                            audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                        }
                        else
                        {
                            // Without a bound cache service, the same request goes as a DOWNLOAD
                            // intent with autoplay on and the pending intent attached.
                            Intent queueIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            queueIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                            queueIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                            queueIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(queueIntent);
                        }

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            // Plain download with no autoplay, through the bound cache service or a DOWNLOAD
            // intent.
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            // shortcut if already bound to download service
                            audioCacheService.download(audioItem.uri);
                        }
                        else
                        {
                            Intent queueIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            queueIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                            queueIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                            startService(queueIntent);
                        }
                    }
                }
                break;
            }
            case 13:
            {
                // Cancelling needs a bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 18:
            {
                // For the row currently playing, playback is stopped before the cached size is
                // reset to 0. For any other row only the size is reset, which needs the cache
                // service. Rows are redrawn only when something changed.
                boolean didSomething = false;
                if (playlist != null)
                {
                    if (audioService != null)
                    {
                        boolean isActiveTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (isActiveTrack)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                            {
                                audioCacheService.setSize(playlist.getUri(id), 0);
                            }
                            didSomething = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setSize(playlist.getUri(id), 0);
                            didSomething = true;
                        }
                        if (didSomething)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            }
            case 19:
            {
                // Deletes the cached copy through the bound service or a DELETE intent.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            // shortcut if already bound to cache service
                            audioCacheService.delete(audioItem.uri);
                        }
                        else
                        {
                            Intent queueIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            queueIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                            startService(queueIntent);
                        }
                    }
                }
                break;
            }
            case 6:
            {
                // The chosen item becomes pendingItem, and showDialog(3) then runs
                // onPrepareDialog(3), which starts the lookup for it.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        // Every handled group returns true; unknown groups already returned through super.
        return true;
    }

    /**
     * Inflates the controls, wires the buttons, sets up the list, restores saved fields, reads
     * autoplay extras on a fresh start, then picks the playlist source: the manager for expandable
     * lists, or the resource arrays directly. Ads, rotation and toolbar colours follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252417_activity_title);

        boolean restoreDialog = false;

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps the id from its own layout file instead of
            // taking one from the stub.
            stub.setInflatedId(android.view.ViewStub.NO_ID);
            View topControls = stub.inflate();
            if (topControls == null)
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
        // Fixed size tells the list that adapter changes do not alter its own dimensions, so it
        // can skip re-measuring itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
        {
            // Resolved once here; the later share fallbacks reuse it.
            themeColor = AppInfo.getAccentColor(this);
        }

        // attempt to restore state...
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadSource = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a lookup was running when the state was saved; this forces
            // a fresh playlist load below.
            restoreDialog = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The assignment inside the condition restores statusText and, when non-null, puts it
            // back on screen.
            if ((statusText = savedInstanceState.getString("StatusText")) != null)
            {
                setTitleText(statusText);
            }

            progressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        // Extras are read only on a fresh start, so a recreation does not replay the launch
        // autoplay.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // If the manager is idle, the source is chosen now; if it is already loading or expanding,
        // the activity waits for its broadcasts and shows progress while expanding.
        if (!Radio252417_PlaylistManager.isLoadingOrExpanding(this))
        {
            // check whether this playlist is expandable...
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio252417_track_types, R.array.Radio252417_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // Max age 0 when a track-info dialog is showing or being restored, otherwise
                // 86400000 ms, 24 hours.
                loadPlaylist((showingTrackInfo || restoreDialog) ? 0L : 86400000L);
            }
            else
            {
                // Non-expandable lists are built straight from the four resource arrays under the
                // same name expandPlaylist uses, then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio252417/radio_playlist_62";
                Playlist.PlaylistExpander filled = expander.fromResources(
                        this,
                        R.array.Radio252417_track_files,
                        R.array.Radio252417_track_titles,
                        R.array.Radio252417_track_descriptions,
                        R.array.Radio252417_track_types
                );
                filled.loadMode = Playlist.LoadMode.AUTOMATIC;
                filled.shuffleMode = getPlaylistMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();

                refreshAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio252417_track_types, R.array.Radio252417_track_files);
                // On a fresh start during a running load, the refresh entry is needed exactly when
                // the list is expandable; after recreation the saved values stand.
                needRefresh = playlistExpandable;
            }
            if (Radio252417_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme derive the text color from the theme.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 is the track-info dialog, whose view is kept in trackInfoView for filling and
     * scroll saving. Dialog 3 is an indeterminate progress dialog whose cancel stops the lookup.
     * Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                // OK and cancel both end the showing state, so a recreation does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // With no task running, cancelling only dismisses the dialog; with one,
                        // the task is interrupted and the dialog removed.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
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
     * The share item is either forced into the toolbar with its icon or removed. The refresh item
     * is kept only when needRefresh is set, in which case it is remembered and a deferred progress
     * request is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (!needRefresh)
        {
            // Clearing the reference makes later progress requests wait instead of touching a
            // removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        else
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRequested)
            {
                showRefreshAction();
            }
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy()
    {
        // Cancelling with interruption keeps the lookup from delivering into a destroyed activity;
        // binding and receivers are already released by onStop.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Shuffle items leave handled false after applying the mode, so they also reach the
     * superclass; repeat items without a playlist do the same.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(Radio252417.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh:
            {
                // The list position is saved before expanding so refreshAdapter can scroll back to
                // it when the expanded list arrives.
                saveState();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.share:
            {
                // Prefers the service's now-playing text when it has a track, ignoring the
                // no_track placeholder and appending a remote uri. Otherwise it uses the shown
                // list's current item, and as a last resort the app name.
                String infoText = "";

                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track)))
                    {
                        infoText = getString(R.string.listening_to, titleText);
                    }

                    // append the current item's uri when it is a remote one
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (infoText.length() > 0)
                        {
                            infoText += " ";
                        }
                        infoText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    infoText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (infoText.length() == 0)
                {
                    infoText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }

                Intent shareIntent;
                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", infoText);
                startActivity(shareIntent);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            default:
            {
                handled = false;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        // Each pause stores the list position and player state in preferences.
        super.onPause();

        saveState();

        pausedForRetain = false;
    }

    /**
     * For dialog 2 it fills the title, then shows the artist, album, year, stream stats and
     * description sections with heading, line and text, or hides them when empty. For dialog 3 it
     * starts the info lookup for pendingItem, whose results come back through showTrackInfoAsync.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
            {
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (!showingTrackInfo || trackInfoView == null)
                {
                    return;
                }

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty or missing title shows the track_has_no_title string.
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }


                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }


                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posting delays the scroll until after layout, when the description's
                            // height is known; without it the offset would apply to an unmeasured
                            // view.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                break;
            }
            case 3:
            {
                // A final local copy lets the listeners refer to the item after the field changes.
                final AudioItem item = this.pendingItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // A source that failed last time is not queried again; the dialog shows
                        // empty stats right away.
                        if (isNewSource(item.uri))
                        {
                            pendingItem = item;

                            final StreamInfoTask2.DownloadListener2 listener = new StreamInfoTask2.DownloadListener2()
                            {
                                @Override
                                public void onStreamStats(final StreamStats stats)
                                {
                                    // A successful lookup clears the source, so that source is
                                    // queried again next time.
                                    lastBadSource = null;

                                    showTrackInfoAsync(item, stats);
                                }

                                @Override
                                public void onError(String source, int code)
                                {
                                    // The source is kept only when the lookup gave no stats
                                    // (codes -1 and -3).
                                    lastBadSource = code == -1 || code == -3 ? source : null;

                                    showTrackInfoAsync(item, StreamStats.empty());
                                }
                            };

                            StreamInfoTask2 task = new StreamInfoTask2(listener);
                            pendingTask = task;
                            // The lookup runs on the stream uri, and its listener records failures
                            // in lastBadSource.
                            task.execute(new String[]{item.uri});
                        }
                        else
                        {
                            showTrackInfoAsync(item, StreamStats.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;

                        final TrackInfoListener listener = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo info)
                            {
                                showTrackInfoAsync(item, info);
                            }
                        };
                        // Assets are read through a file descriptor; other items are queried from
                        // their uri with StreamInfoTask.
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try
                            {
                                String file = item.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                String assetPath;
                                // With folder "audio" and uri "a.mp3" the asset path is
                                // "audio/a.mp3"; an empty or missing folder leaves "a.mp3".
                                if (folderName != null && !"".equals(folderName))
                                {
                                    assetPath = folderName + "/" + file;
                                }
                                else
                                {
                                    assetPath = file;
                                }
                                // openFd throws for a missing asset or one that cannot be opened
                                // as a descriptor, which leads to the catch below.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                // On failure the lookup is cleared and a posted onTrackInfo(null)
                                // still opens the info dialog, with artist, album and year left
                                // blank.
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            listener.onTrackInfo(null);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    if (handler != null)
                    {
                        // Without an item there is nothing to look up; the removal is posted so it
                        // runs after the current showDialog call finishes.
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
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound kind from setSoundWithPermission; a grant starts the matching
     * tone type with the stored index. An empty results array means the request was cancelled. The
     * pending pair is reset for every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // pendingPermIndex is the track index stored by setSoundWithPermission before
                    // the request was made.
                    startSetRingtone(pendingPermIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingPermIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingPermIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermRequest = -1;
        pendingPermIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are refreshed. An EXPANDED status triggers a new expansion, and a
        // SAVED status a load with a 24-hour max age; other statuses do nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio252417_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being retained across a configuration change; onPause resets
        // it.
        pausedForRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog's state and stored texts, the lookup in progress, the last failed
     * source, the refresh flags and the status text. The scroll offset is read from the live view
     * and written only while the dialog is showing; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadSource);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

        outState.putBoolean("StartProgressWhenActionReady", progressRequested);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The preferred player type is re-read on each start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and player type 3 unless a binding exists or is pending;
        // BIND_AUTO_CREATE creates the service if needed.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);

            serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);

            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter f = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
            f.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            f.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
            f.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
            f.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, f);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter f = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            f.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, f);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter f = new IntentFilter("com.mivorio.dev542436.app514676.Radio252417.PlaylistManager.broadcast.PLAYLIST_LOADED");
            f.addAction("com.mivorio.dev542436.app514676.Radio252417.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            f.addAction("com.mivorio.dev542436.app514676.Radio252417.PlaylistManager.broadcast.PLAYLIST_SAVED");
            f.addAction("com.mivorio.dev542436.app514676.Radio252417.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            f.addAction("com.mivorio.dev542436.app514676.Radio252417.PlaylistManager.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, f);
            }
        }

        // Brings the controls up to date at once, before any broadcast arrives.
        syncPlayerUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio252417_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (blinker != null)
        {
            blinker.stop();
        }

        // Unbinding happens here rather than in onDestroy, so the activity holds the binding only
        // while visible.
        if (serviceBound)
        {
            unbindService(serviceConnection);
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
            // Stops the progress loop if it was posted on the time view.
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // Forgetting these views forces fresh lookups, and a fresh title from the service, on the
        // next start.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // A swatch of -1 leaves the controls' background as it is; the text color is applied
        // either way, with -1 meaning the theme's color.
        if (swatchColor != -1)
        {
            toolbarSwatch = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarSwatch);
            }
        }

        applyToolbarTheme(textColor);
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

    /**
     * Broadcast receiver that will receive broadcasts from our service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every event is ignored unless the service plays this list. STATE_CHANGED updates the
         * buttons, blinker, seek bar and title and then redraws the rows; POSITION_CHANGED moves
         * the seek bar and time; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message
         * as the title.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String event = intent.getAction();

            if (!isPlayingCurrent())
            {
                // exit now if not in this playlist
                return;
            }

            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(event))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for a
                // missing or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    case Playing:
                    {
                        syncPlayerUi();

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null)
                        {
                            if (blinker != null)
                            {
                                blinker.stop();
                            }
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    }
                    case Stopped:
                    {
                        // The seek bar is looked up here only, so a stop resets it even if no
                        // earlier branch had found it.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null)
                        {
                            if (blinker != null)
                            {
                                blinker.stop();
                            }
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A real title is blanked when playback stops; the no_track text is left
                        // in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTitleText("");
                        }
                        break;
                    }
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            // While preparing, the service's now-playing text replaces the title
                            // and the pause button shows.
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null)
                        {
                            if (blinker != null)
                            {
                                blinker.stop();
                            }
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                // Every state change redraws the rows, so the row for the current track reflects
                // the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(event))
            {
                // position changed broadcast

                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(event))
            {
                // metadata changed broadcast

                String nowPlaying = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, incoming text is
                // blanked unless the current status is missing or already no_track; with status
                // "Song" the title becomes "".
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }
                setTitleText(nowPlaying);
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(event))
            {
                // track change broadcast
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(event))
            {
                String error = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    // A null message leaves the title unchanged.
                    setTitleText(error);
                }
            }
        }
    }

    /**
     * Broadcast receiver that will receive broadcasts from our service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * The empty body ignores whatever it receives.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Broadcast receiver that will receive broadcasts from our service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String event = intent.getAction();
            // Both actions are matched but neither changes anything on screen.
            if ("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(event))
            {
                // ringtone/notification/alarm sound set
            }
            else if ("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(event))
            {
                // ringtone/notification/alarm sound error
            }
        }
    }

    /**
     * Broadcast receiver that will receive broadcasts from our service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * LOADED and EXPANDED replace the shown list with the manager's current playlist, keep the
         * old repeat mode and the shuffle mode from getPlaylistMode, merge service state, refresh
         * the list, and hand the list to the service when it had none or the old one. LOADED also
         * saves and syncs the controls, NOT_LOADED triggers an expansion, and an ERROR_EXPANDING
         * status hides the progress.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String event = intent.getAction();
            if ("com.mivorio.dev542436.app514676.Radio252417.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(event))
            {
                // playlist loaded broadcast
                Playlist newPlaylist = null;

                // handToService is worked out before playlist is replaced. It compares the
                // service's playlist with the one shown until now, not with the newly loaded one.
                boolean handToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager hands over the loaded playlist through getCurrentPlaylist. Repeat
                // keeps the current list's mode and shuffle comes from getPlaylistMode.
                newPlaylist = Radio252417_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // The modes are captured before this assignment, since getPlaylistMode reads
                    // the shown list.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // apply playlist values to audio service if it exists...
                    mergeWithServicePlaylist(playlist);

                    refreshAdapter();
                    // The merged list is written back through the manager right after loading.
                    savePlaylist();

                    // The service takes the new list only if it had none or was playing the
                    // previous one; a service on another list keeps its own.
                    if (handToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlayerUi();

                    // As in onServiceConnected, a paused service on this list restarts the
                    // blinker.
                    if (audioService != null && isPlayingCurrent())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev542436.app514676.Radio252417.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(event))
            {
                // playlist not loaded broadcast
                expandPlaylist();
            }
            else if ("com.mivorio.dev542436.app514676.Radio252417.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(event))
            {
                // As in the LOADED case, handToService is decided against the playlist shown before
                // the expanded one replaces it.
                boolean handToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist newPlaylist = null;
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Same handover as for LOADED, but the list is not saved and the controls are not
                // synced here.
                newPlaylist = Radio252417_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // apply items from service to playlist if it exists...
                    mergeWithServicePlaylist(playlist);

                    refreshAdapter();

                    if (handToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress is hidden even when the manager handed over no list.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev542436.app514676.Radio252417.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(event))
            {
                // playlist saved broadcast
            }
            else if ("com.mivorio.dev542436.app514676.Radio252417.PlaylistManager.broadcast.ERROR".equals(event))
            {
                // playlist error broadcast
                String statusText = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws;
                    // only ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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
     * Walks the playlist in the background to reconcile each cache record with its file on disk
     * and the service's state, returns whether any record changed, and redraws the rows afterwards
     * if so. It reads playlist and both services through the activity field.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio252417 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // adjust state of the current track in our list to match service...
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list is playing, currentItem is AudioItem.empty() for the
                    // isSameAs comparison below.
                    AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled on each track, so cancellation from onStop ends
                    // it early.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex)
                    {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item == null)
                        {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentItem);
                        if (activity.audioCacheService.hasEntry(uri))
                        {
                            CacheItem ci = activity.audioCacheService.getItem(uri);
                            if (ci.cached)
                            {
                                // A record handled cached is cleared when caching is off or its
                                // file is gone.
                                if (!(cacheEnabled && activity.cachedFileExists(ci.fileName)))
                                {
                                    activity.audioCacheService.setFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A finished download becomes cached when its file exists and
                                // caching is on, and is reset to NONE otherwise; both count as a
                                // change.
                                if (cacheEnabled && activity.cachedFileExists(ci.fileName))
                                {
                                    activity.audioCacheService.setFlag(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = ci.state;
                            // With auto-download on, a queued downloadable track that is not a
                            // live stream is queued again.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    // restart queueing if cancelled earlier
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingPlaylist || !isCurrentTrack))
                            {
                                // playback stopped...
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track of the playing list takes the live state: STREAMING or
                        // PLAYING while playing, PAUSED while paused.
                        if (isPlayingPlaylist && isCurrentTrack)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the cached flag and the DOWNLOADED records are
                    // reconciled; no playback states are touched.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex)
                    {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item == null)
                        {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.hasEntry(uri))
                        {
                            CacheItem ci = activity.audioCacheService.getItem(uri);
                            if (ci.cached)
                            {
                                if (cacheEnabled && activity.cachedFileExists(ci.fileName))
                                {
                                    // A valid cached entry is skipped, so it does not count as
                                    // changed.
                                    continue;
                                }
                                activity.audioCacheService.setFlag(uri, false);
                            }
                            else
                            {
                                if (ci.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Records that are neither cached nor DOWNLOADED are left
                                    // alone.
                                    continue;
                                }
                                if (cacheEnabled && activity.cachedFileExists(ci.fileName))
                                {
                                    activity.audioCacheService.setFlag(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            // Both branches above change the record, so the pass reports a change.
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // The background result is a boxed boolean and is unboxed in the check below.
            Boolean needUpdate = (Boolean) result;

            // A cancelled task skips the redraw.
            if (isCancelled())
            {
                return;
            }
            if (needUpdate && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
