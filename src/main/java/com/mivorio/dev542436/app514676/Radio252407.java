/*
 * Runs one radio playlist screen: it shows the tracks in a RecyclerView and drives playback
 * through a bound AudioService, whose local broadcasts update the title, elapsed time, play/pause
 * buttons and blinking pause indicator. The playlist is either built in place from resource arrays
 * or loaded and expanded by the Radio252407_PlaylistManager service, which hands the result back
 * through its static current playlist and a broadcast; the result is then reconciled with whatever
 * playlist the service already holds. Context menu actions lead to a track info dialog, setting a
 * track as a system sound after write-settings and storage permission steps, sharing, and cache
 * download actions on AudioCacheService. onStart binds the service and registers the receivers and
 * onStop undoes both, while fields such as playlist, audioService, autoPlayTrack and the
 * permission fields carry state between these asynchronous callbacks.
 */
package com.mivorio.dev542436.app514676;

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

public class Radio252407 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and reapplied in onCreate. The receivers compare it with the no_track string to decide
     * whether a stopped player should blank the title.
     */
    private String statusText;
    private ServiceConnection serviceConnection;
    /**
     * True only from onServiceConnected until the service disconnects or onStop unbinds; playTrack
     * and onStart read it to decide whether a bind is needed.
     */
    private boolean serviceBound;
    /**
     * Set as soon as a bind is issued and cleared only in onStop, so onStart does not bind again
     * while a connection is still pending.
     */
    private boolean bindRequested;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. It is null before
     * the first connection, so nearly every caller checks it first.
     */
    private AudioService audioService;
    /**
     * Connection for the cache service; the only binder-side work is preloading and switching the
     * cache data files.
     */
    private ServiceConnection cacheConnection;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private LocalBroadcastManager localBroadcaster;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The activity's own playlist. It can be replaced by the service's instance when both describe
     * the same playlist, or by the playlist manager's current playlist after a load or expand
     * broadcast.
     */
    private Playlist playlist;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType streamType;
    private BlinkTimer blinkTimer;
    /**
     * Phase of the blink; the next tick applies VISIBLE when true, then flips it.
     */
    private boolean blinkVisible;
    /**
     * Updates the time text (and seek bar when present) once a second; it reposts itself only
     * while the service reports playing, so the loop ends on pause or stop without explicit
     * cancellation.
     */
    private Runnable progressRunnable;
    /**
     * Created on first use by showToast and reused for every later message.
     */
    private Toast toast;
    /**
     * Inflated once in onCreateDialog for dialog 2 and filled on every onPrepareDialog;
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled. It is saved in the
     * instance state and, when restored as true, makes onCreate load the playlist with a zero age
     * limit.
     */
    boolean showingTrackInfo;
    /**
     * Decides the playlist path: when true the PlaylistManager service loads, expands and saves
     * it; when false onCreate builds it directly from resources.
     */
    private boolean playlistExpandable;
    private int textColor;
    private int tintColor;
    /**
     * When true, track 0 is played as soon as both the playlist and the service exist;
     * onServiceConnected and refreshList clear it after acting.
     */
    private boolean autoPlayPending;
    private CacheSyncTask cacheTask;
    /**
     * Refresh action item, present only when needRefresh kept it in the menu; expanding it shows
     * progress.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefresh;
    /**
     * Records that progress was requested before the menu existed, so onCreateOptionsMenu can
     * start it later; saved across recreation.
     */
    private boolean progressWhenReady;
    private boolean retainingInstance;
    private final Handler handler;
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    int accentColor;
    /**
     * Carries a pending set-as-sound request (1 ringtone, 2 notification, 3 alarm) across the
     * write-settings screen, the rationale dialog and the permission request; -1 means no request
     * is pending.
     */
    private int permissionRequestCode;
    /**
     * Playlist position of the track waiting to become a system sound; -1 means none, and it is
     * cleared together with permissionRequestCode.
     */
    private int permissionTrackIndex;
    private int toolbarColor;
    private boolean shareMenuVisible;
    private int lastRotation;
    /**
     * Scroll offset of the track info dialog, read from its ScrollView when the state is saved and
     * reapplied when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track info dialog. These fields are written by fillTrackInfo or restored
     * from the saved bundle, and an empty or null value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before dialog 3 is shown, parcelled under
     * "GettingTrackInfo" while pending, and cleared when the fetch finishes, fails or is
     * cancelled.
     */
    AudioItem pendingTrack;
    /**
     * Background fetch for the info dialog; cancelling the progress dialog or destroying the
     * activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last stream whose info fetch failed with an I/O or parse error. It is written
     * from the fetch callback, and while it matches a stream's URL, that stream gets empty stats
     * without a new request.
     */
    volatile String lastBadHtml;
    /**
     * These views are looked up lazily on first use. seekBar and trackTitleView are dropped in
     * onStop so they are looked up again, and a null trackTitleView also tells syncPlaybackState
     * to refresh the title.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
     * -1 means none. It is consumed once by onServiceConnected or refreshList, whichever runs when
     * both playlist and service exist.
     */
    private int autoPlayTrack;
    private TrackInfoLoader infoLoader;

    /**
     * Sets the -1 sentinels that later code checks: an accentColor of -1 is resolved in onCreate
     * and the permission fields use -1 for no pending request. textColor and tintColor start at a
     * fixed initial color until applyToolbarColor sets them. The anonymous connections and
     * runnables built here all reach back into this activity's fields.
     */
    public Radio252407() {
        this.accentColor = -1;
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
        this.streamType = PlayerType.STREAM;
        this.toast = null;
        this.textColor = -536870913;
        this.tintColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.shareMenuVisible = true;
        this.blinkVisible = false;
        // Created while the activity is constructed on the main thread, so runnables posted to it
        // from background callbacks run on the UI thread.
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
        this.serviceConnection = new ServiceConnection() {
            // Reconciles the bound service with this screen. After updating the UI, it adopts the
            // service's playlist instance when it is the same playlist, or gives the service ours
            // when it holds none. When the service holds a different, non-empty playlist, neither
            // side changes here, unless an auto-play below hands ours over through playTrack.
            // autoPlayTrack wins over autoPlayPending: the early return after playing it skips the
            // pending check, since both flags are already cleared.
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder binder) {
                // Assumes the binder is a ServiceBinder; any other binder type throws
                // ClassCastException here.
                Radio252407.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Radio252407.this.serviceBound = true;
                // This runs before the playlists are reconciled, so it compares the service's
                // playlist with the activity's current one.
                Radio252407.this.syncPlaybackState();
                if (Radio252407.this.audioService != null && Radio252407.this.isPlayingThisPlaylist()
                        && Radio252407.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Radio252407.this.startBlinking();
                }
                if (Radio252407.this.playlist != null && Radio252407.this.audioService != null) {
                    Playlist servicePlaylist = Radio252407.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Radio252407.this.playlist.isSamePlaylist(servicePlaylist)) {
                            // After this the activity and the service share one Playlist object,
                            // so index and mode changes made here are seen by the service
                            // directly.
                            Radio252407.this.playlist = servicePlaylist;
                            Radio252407.this.audioService.playerType = 3;
                            Radio252407.this.audioService.setAutoPlay(false);
                            // recyclerView is assigned in onCreate, which always runs before the
                            // bind issued in onStart can connect.
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio252407.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Radio252407.this.audioService.setPlaylist(Radio252407.this.playlist);
                        Radio252407.this.audioService.playerType = 3;
                        Radio252407.this.audioService.setAutoPlay(false);
                    }
                    // Example: a launch with AutoPlayTrack 2 plays position 2 here, and both
                    // auto-play flags are cleared so refreshList does not play it again.
                    if (Radio252407.this.autoPlayTrack >= 0) {
                        Radio252407.this.playTrack(Radio252407.this.autoPlayTrack);
                        Radio252407.this.autoPlayTrack = -1;
                        Radio252407.this.autoPlayPending = false;
                        return;
                    }
                    if (Radio252407.this.autoPlayPending) {
                        Radio252407.this.playTrack(0);
                        Radio252407.this.autoPlayPending = false;
                    }
                }
            }

            // Only the bound flag is cleared; audioService keeps its old reference until
            // onDestroy.
            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                Radio252407.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder binder) {
                Radio252407.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Radio252407.this.cacheBound = true;
                Radio252407.this.audioCacheService.preload("audio_cache.dat");
                Radio252407.this.audioCacheService.switchTo("Radio252407_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                Radio252407.this.cacheBound = false;
                Radio252407.this.infoLoader = null;
            }
        };
        // Each tick flips the time text between VISIBLE and INVISIBLE. The phase is not
        // reset when blinking stops, which is why stopBlinking forces the view visible.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Radio252407.this.timeCurrentView != null) {
                    int visibility;
                    if (Radio252407.this.blinkVisible) {
                        visibility = View.VISIBLE;
                    }
                    else {
                        visibility = View.INVISIBLE;
                    }
                    Radio252407.this.timeCurrentView.setVisibility(visibility);
                    Radio252407.this.blinkVisible = !Radio252407.this.blinkVisible;
                }
            }
        });
        // Posts to the seek bar when one exists and otherwise to the time view. Both branches
        // treat a position of -1 as no position and show "0:00".
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (Radio252407.this.audioService != null) {
                    if (Radio252407.this.seekBar != null) {
                        final int position = Radio252407.this.audioService.getPosition();
                        if (position != -1) {
                            Radio252407.this.seekBar.setProgress(position);
                            Radio252407.this.setTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Radio252407.this.seekBar.setProgress(position);
                            Radio252407.this.setTimeText("0:00");
                        }
                        if (Radio252407.this.audioService.isPlaying()) {
                            // One-second repeat while playing; once isPlaying turns false the
                            // runnable is simply not reposted.
                            Radio252407.this.seekBar.postDelayed(Radio252407.this.progressRunnable, 1000L);
                        }
                        return;
                    }
                    final int position = Radio252407.this.audioService.getPosition();
                    if (position != -1) {
                        Radio252407.this.setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Radio252407.this.setTimeText("0:00");
                    }
                    if (Radio252407.this.audioService.isPlaying()) {
                        Radio252407.this.timeCurrentView.postDelayed(Radio252407.this.progressRunnable, 1000L);
                    }
                }
            }
        };
    }

    static {
        enabled = true;
        parentChecker = new MivorioActivity.ParentChecker();
    }

    /**
     * Builds the share text. Example: title "Song", artist "A", no album, year "1999" gives "Song
     * (A, 1999)"; for a remote item the URI follows after a space. With no title the URI alone is
     * used. The result always goes through the listening_to format, even when the text stays "".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one detail exists, and the present ones
                // are joined with ", " in artist, album, year order.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                if (audioItem.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
                else {
                    text = title;
                }
            }
            else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Stores the request in fields first, because the rationale dialog and
     * onRequestPermissionsResult run later and read them. With permission already granted the
     * sound is set at once and the fields are cleared. Otherwise the request goes to the system,
     * directly or after the rationale dialog, with requestCode as the permission request code so
     * the result callback can switch on the same 1, 2 or 3.
     */
    private void ensureStoragePermission(final int requestCode, final int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        // Any result other than PackageManager.PERMISSION_GRANTED means the write permission is
        // still missing.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // Any button other than BUTTON_POSITIVE counts as declining.
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Reads the field rather than the parameter, so the request
                                // carries whatever code is pending when the user confirms.
                                ActivityCompat.requestPermissions(Radio252407.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio252407.this.permissionRequestCode);
                                return;
                            }
                            default: {
                                Radio252407.this.permissionRequestCode = -1;
                                Radio252407.this.permissionTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio252407.this.permissionRequestCode = -1;
                        Radio252407.this.permissionTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
        }
        else {
            // Request codes 1, 2 and 3 map to the ringtone, notification and alarm sound types,
            // matching getSoundTypeName.
            switch (requestCode) {
                case 1: {
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, giving it an age limit in
     * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
     * latter makes the receiver expand the playlist from resources.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252407.PlaylistManager.action.LOAD", null, this, Radio252407_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252407_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Completion path for every info fetch. Clearing trackInfoTask and pendingTrack first stops a
     * later state save from parcelling a finished request. The dialog work is posted to the
     * main-thread handler because the callers are task callbacks, and it dismisses progress dialog
     * 3 before filling the fields and showing info dialog 2 scrolled to the top.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo info) {
        this.trackInfoTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio252407.this.removeDialog(3);
                    Radio252407.this.fillTrackInfo(audioItem, info);
                    Radio252407.this.trackInfoScrollY = 0;
                    Radio252407.this.showingTrackInfo = true;
                    Radio252407.this.showDialog(2);
                    Radio252407.this.isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to both the activity's and the service's playlist, which may be the same
     * object, then stores its name under PLAYLIST_MODE. commit writes synchronously. The toast is
     * skipped for null or empty messages, which is how the options menu path stays silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The service receives the mode through its setter, while the activity's playlist is updated
     * by field. The mode name is persisted under REPEAT_MODE, and only non-empty messages are
     * toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Fills the dialog fields from the fetched info. Only a StreamStats that is not the exact
     * instance returned by StreamStats.empty() (compared by identity) adds stream details.
     * Example: item title "Radio X" with song title "Tune" gives "Radio X", two line separators,
     * then "Tune", plus a five-line stats block of status, listeners, peak, max and bitrate.
     * Otherwise only the item title is used and the stats text is "", which hides that section.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackInfo info) {
        String shoutcastText;
        if (info instanceof StreamStats && info != StreamStats.empty()) {
            StreamStats streamStats = (StreamStats) info;
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = streamStats.getSongTitle().length() > 0
                    ? audioItem.title + separator + separator + streamStats.getSongTitle() : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(this.getString(streamStats.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(streamStats.currentListeners), Integer.valueOf(streamStats.uniqueListeners))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(streamStats.peakListeners))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(streamStats.maxListeners))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate,
                            Integer.valueOf(streamStats.bitrate))).toString();
        }
        else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        // Artist, album and year come from a file's tags; a stream has none, so those sections
        // of the dialog stay hidden for it.
        this.trackInfoArtist = info != null ? info.artist : "";
        this.trackInfoAlbum = info != null ? info.album : "";
        this.trackInfoYear = info != null ? info.year : "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * The same listener handles both buttons, so listeners must switch on the which argument; a
     * back-press or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible when both exist. Pause shows only while playing and
     * while the service is on this screen's playlist, so playback from another playlist shows play
     * here.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = (playing && this.isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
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
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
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
     * False whenever the cache service is not bound or the name is empty; otherwise checks that
     * the service's path for this name exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }

    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * On API 23 and up, writing system sound settings needs the user's grant in the system
     * settings screen. Confirming opens that screen for this package with request code 50, and
     * onActivityResult resumes the request from the stored fields. Declining or cancelling clears
     * them.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                        Radio252407.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Radio252407.this.permissionRequestCode = -1;
                        Radio252407.this.permissionTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio252407.this.permissionRequestCode = -1;
                Radio252407.this.permissionTrackIndex = -1;
            }
        });
    }

    // Brings the service's playlist in line with a freshly loaded one, keeping the current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the current index is carried over from the service's playlist to
                // the new one.
                Playlist.prepare();
                // When the service's playlist equals this.playlist, only the player state is
                // copied below. Callers have already set this.playlist to the new list, so this
                // compares the service's list with the one just loaded.
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service's list has current index 4, but the service is playing
                    // a different item. The item is looked up in the new list by equality, then by
                    // URI; if it is found at 2 the new list's current index becomes 2, and an
                    // index of -1 leaves the index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = this.audioService.getState();
            }
            // When the service has no playlist, the new one is handed over directly without index
            // or state copying.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused, so successive messages go through the same toast instead of creating
     * new ones.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A color of -1 means deriving the text color from the toolbar theme; without that theme,
     * textColor keeps its previous value. tintColor becomes the theme's accent, with textColor
     * passed as the fallback argument. SRC_IN recolors each icon to textColor while keeping its
     * shape.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            final int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                this.textColor = color;
            }
        }
        else {
            this.textColor = color;
        }
        this.tintColor = this.textColor;
        final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.textColor);
        }
        final ImageView playImage = (ImageView) this.findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.textColor);
        }
        final TextView timeText = (TextView) this.findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.textColor);
        }
        final ImageView stopImage = (ImageView) this.findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony when setting a ringtone. Each failure shows a long toast. On success
     * SetRingtoneService receives the item, the playlist folder and the sound type; its outcome is
     * broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(final int trackIndex, final int soundType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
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
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(final String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Moves the activity's cursor first, then reads the item through the adapter and does nothing
     * more without an item and a service. The play request goes through startService so playback
     * continues after unbinding. trackTitleView is nulled so the next syncPlaybackState rewrites
     * the title. When not yet bound, the same intent is used to bind, and onServiceConnected later
     * syncs the UI.
     */
    private void playTrack(final int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        final AudioItem audioItem = (playlistAdapter != null) ? (AudioItem) playlistAdapter.getItem(trackIndex) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                // bindRequested is set first so onStart does not issue a second bind while this
                // one is pending.
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.syncPlaybackState();
        }
    }

    /**
     * Stores the text even when the title view cannot be found, so it is still saved in the
     * instance state.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are valid. Anything else throws
     * IllegalArgumentException, and that includes
     * calls made while building the toasts in setAsSound.
     */
    private String getSoundTypeName(final int soundType) {
        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
        }
    }

    /**
     * Yields "radio_event"; the callers discard the result.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Publishes a skeleton playlist (name, load mode, shuffle from getShuffleMode, repeat OFF,
     * owner class) as the manager's current playlist before sending EXPAND. It passes the four
     * resource array ids and the JSON file name, with SAVE_AFTER_EXPANDING set. The
     * PLAYLIST_EXPANDED broadcast then adopts the filled playlist and stops the progress started
     * here; an ERROR broadcast with ERROR_EXPANDING also stops it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252407.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio252407_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Radio252407/radio_playlist_56";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = this.getClass().getName();
        Radio252407_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252407_track_files);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252407_track_titles);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252407_track_descriptions);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252407_track_types);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252407_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startProgress();
    }

    /**
     * Creates the adapter on first call, with this activity as click and context menu listener,
     * and afterwards only swaps its playlist; the saved scroll position is then restored.
     * Auto-play fires only when the service is stopped, or paused on a different playlist, so
     * playback of this list is never restarted. Without a playlist or service nothing is consumed,
     * and onServiceConnected handles it later.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio252407));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                // autoPlayTrack is consumed even when playback was skipped, so returning to an
                // already playing screen does not retry it.
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * A named file shared by every screen that opens it under this name, unlike getPreferences,
     * which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", Context.MODE_PRIVATE);
    }

    // The shuffle mode comes from this playlist, then the service, and is sequential without either.
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Position defaults to 0 when nothing was saved; nothing happens before onCreate sets the
     * layout manager.
     */
    private void restoreScrollPosition() {
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 (RecyclerView.NO_POSITION) when no row is
     * fully visible, for example with an empty list, so 0 is stored instead. The playlist's player
     * state name and current index go into the same per-activity file, and commit writes
     * synchronously.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Forces the time text visible because a stop can land on the invisible phase. If the timer or
     * the view is missing, nothing is stopped.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.timeCurrentView != null) {
            this.blinkTimer.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Gate for most UI updates: both receivers and syncPlaybackState ignore the service unless its
     * playlist is the same as this screen's.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists only from API 23; below that WRITE_SETTINGS is an
     * install-time permission, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Shows zero progress and "0:00"; the seek bar is looked up on first use.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }

    /**
     * A missing TelephonyManager is treated as having telephony. Only
     * TelephonyManager.PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED, so read-only or removed storage counts
     * as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * If the refresh item does not exist yet, the request is remembered in progressWhenReady and
     * replayed by onCreateOptionsMenu.
     */
    private void startProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenReady = false;
        }
        else {
            this.progressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred flag, even when the menu item never existed.
     */
    private void stopProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Does nothing unless the service is on this screen's playlist. The title is written only when
     * trackTitleView is null, which happens after playTrack, onStop or before the first lookup.
     * Any pending progress runnable is removed before reposting, so repeated syncs never start two
     * once-a-second loops.
     */
    private void syncPlaybackState() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                String text;
                if (position != -1) {
                    text = TimeFormatter.format(position);
                }
                else {
                    text = "0:00";
                }
                this.setTimeText(text);
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.removeCallbacks(this.progressRunnable);
                    this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
                }
            }
            else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Publishes this screen's playlist as the manager's current playlist, then asks the manager to
     * write it to the JSON file; the PLAYLIST_SAVED broadcast is ignored.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252407.PlaylistManager.action.SAVE", null, this, Radio252407_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252407_playlist.json");
        Radio252407_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the
     * item id carries the track position; onContextItemSelected decodes both. Sound entries appear
     * only when their allowed flag is set, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio252407_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the screens this activity may return to, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Radio252407.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. If the grant now exists and a
     * request is pending, it moves on to the storage permission step; otherwise the pending
     * request is dropped. The superclass still sees every result.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
                    this.ensureStoragePermission(this.permissionRequestCode, this.permissionTrackIndex);
                }
            }
            else {
                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches by view id through a nested chain: play, pause, stop, prev, next, shuffle
     * indicator, repeat indicator. Pause and stop do nothing without a service.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id != R.id.play) {
                if (id != R.id.pause) {
                    if (id != R.id.stop) {
                        if (id != R.id.prev) {
                            if (id != R.id.next) {
                                if (id != R.id.indicator_shuffle) {
                                    if (id == R.id.indicator_repeat) {
                                        // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then
                                        // back to OFF; a missing playlist or mode counts as OFF.
                                        switch (this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                                            case OFF: {
                                                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                                                break;
                                            }
                                            case ONE_TRACK: {
                                                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                                                break;
                                            }
                                            case ALL_TRACKS: {
                                                this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                                                break;
                                            }
                                            default: {
                                                break;
                                            }
                                        }
                                    }
                                }
                                else if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                                }
                                else {
                                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                                }
                            }
                            else {
                                // When the service is on another playlist, next only moves this
                                // screen's cursor and redraws the rows, so nothing starts playing.
                                if (!this.isPlayingThisPlaylist()) {
                                    if (this.playlist != null) {
                                        this.playlist.next(Playlist.AdvanceMode.MANUAL);
                                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                    else {
                                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                    }
                                    return;
                                }
                                // Reached only when isPlayingThisPlaylist is true, which already
                                // guarantees audioService is non-null.
                                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                            }
                        }
                        else if (this.isPlayingThisPlaylist()) {
                            this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        }
                        else if (this.playlist != null) {
                            this.playlist.previous();
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    else if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                }
                else if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (this.audioService != null) {
                // Hands this screen's playlist to the service before starting it, so play always
                // switches the service to this list at its current index, or 0 without a playlist.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int currentTrackNumber;
                if (this.playlist != null) {
                    currentTrackNumber = this.playlist.getCurrentIndex();
                }
                else {
                    currentTrackNumber = 0;
                }
                intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", currentTrackNumber);
                intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
            }
        }
    }

    /**
     * The group id selects the action and the item id is the track position. An item id of -1 and
     * unknown groups go to the superclass, and every handled group returns true. Groups 1 to 3
     * choose the write-settings step when that grant is missing and otherwise go straight to the
     * storage permission step.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Stores the track and shows progress dialog 3; its onPrepareDialog starts the fetch
            // that pendingTrack names.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.pendingTrack = audioItem;
                        this.showDialog(3);
                    }
                }
                break;
            }
            case 1: {
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.ensureStoragePermission(1, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.ensureStoragePermission(2, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.ensureStoragePermission(3, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            case 4: {
                if (this.shareAllowed) {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = this.buildNowPlayingText(audioItem);
                            // Falls back to the app name when the built text is empty.
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor));
                            }
                            final Intent shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                            this.startActivity(shareIntent);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Downloads a non-live item and plays it when done. The play intent is wrapped in a
            // PendingIntent together with a load intent for the playlist, each with its own
            // RequestCodes value so the system does not treat the two as the same PendingIntent.
            // Without a bound cache service, the download is requested through a DOWNLOAD intent.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = audioItem.title;
                        final Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", Radio252407_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);
                        }
                        final Intent loadIntent = Radio252407_PlaylistManager.createLoadIntent(this, "Radio252407_playlist.json");
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Plain download without auto-play, through the bound service or, when unbound, a
            // DOWNLOAD intent.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            final Intent downloadIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                            break;
                        }
                        this.audioCacheService.download(audioItem.uri);
                    }
                }
                break;
            }
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                this.playTrack(itemId);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the service is on this playlist and the chosen row is
            // its current track, so other rows are ignored.
            case 16: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            // For the service's current track, playback is stopped before the cached size is reset
            // to 0; for other tracks, only the size is reset, and only when the cache service is
            // bound. The rows redraw only when something changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setSize(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setSize(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy through the bound service, or through a DELETE intent when
            // unbound.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService == null) {
                            final Intent deleteIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                            break;
                        }
                        this.audioCacheService.delete(audioItem.uri);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Order matters: the controls stub is inflated before buttons are looked up, and recyclerView
     * and layoutManager exist before any refreshList. Saved state is restored before the playlist
     * decision, because the track info flags choose the load age limit. Auto-play is read from the
     * intent only on a fresh start, so a rotation does not replay it.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcaster = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio252407_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID means the inflated layout keeps its own root id.
            viewStub.setInflatedId(View.NO_ID);
            // inflate returns the inflated root; the stub is hidden when nothing was produced.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler; later code calls methods on recyclerView without
        // null checks.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getAccentColor(this);
        }
        boolean restoringTrackInfo = false;
        if (bundle != null) {
            // restoringTrackInfo becomes true when the info dialog was showing or a fetch was in
            // progress.
            restoringTrackInfo = (this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo"));
            // The key is read here exactly as onSaveInstanceState writes it.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrack = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is not already loading, the playlist is loaded from its saved file if
        // the resources mark it expandable, or built directly otherwise. When it is loading, its
        // broadcast will deliver the result, and only the flags and progress are set.
        if (!Radio252407_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio252407_track_types, R.array.Radio252407_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                long maxAge;
                // 86,400,000 ms is 24 hours. The limit is 0 while the info dialog is showing or
                // being restored.
                if (!this.showingTrackInfo && !restoringTrackInfo) {
                    maxAge = 86400000L;
                }
                else {
                    maxAge = 0L;
                }
                this.loadPlaylist(maxAge);
            }
            else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Radio252407/radio_playlist_56";
                final Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Radio252407_track_files, R.array.Radio252407_track_titles, R.array.Radio252407_track_descriptions, R.array.Radio252407_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshList();
            }
        }
        else {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio252407_track_types, R.array.Radio252407_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Radio252407_PlaylistManager.isExpanding(this)) {
                this.startProgress();
            }
        }
        // The volume keys control media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        this.applyToolbarColor(-1);
    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 the progress dialog for a fetch.
     * Confirming or cancelling dialog 2 clears showingTrackInfo. Cancelling dialog 3 cancels the
     * running task and removes the dialog so a later request creates a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Radio252407.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio252407.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Radio252407.this.trackInfoTask != null) {
                            Radio252407.this.trackInfoTask.cancel(true);
                            Radio252407.this.trackInfoTask = null;
                            Radio252407.this.pendingTrack = null;
                            Radio252407.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    /**
     * The share item is always shown as an action when shareMenuVisible is set. The refresh item
     * is kept only when needRefresh is set, that is, for expandable playlists, and a progress
     * request deferred before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startProgress();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancelling with interrupt lets no fetch callback reach this activity after it is gone.
     * Unbinding already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position and re-expands the playlist from resources. The repeat
     * entries fall through to the superclass when there is no playlist. The shuffle entries change
     * the mode but still report unhandled, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                this.saveListState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String text = "";
                // Share text prefers the service's now-playing text unless it equals no_track, and
                // appends a remote item's URI. Without a current service track it builds the text
                // from the playlist's current item, and with no text at all it falls back to the
                // app name.
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                final String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor)) : text;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position and player state are written on every pause, so restoreScrollPosition
        // finds them after any recreation.
        this.saveListState();
        this.retainingInstance = false;
    }

    /**
     * For id 2 each section, a heading, divider line and text, is shown only when its field is
     * non-empty. The scroll restore is posted so it runs after the dialog has laid out. For id 3
     * it starts the fetch for pendingTrack; with no track it posts the dialog's removal.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    }
                    else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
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
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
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
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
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
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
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
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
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
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio252407.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem track = this.pendingTrack;
            if (track != null) {
                // Live streams use StreamInfoTask2 unless their URL is the last one that failed,
                // in which case the dialog opens at once with empty stats.
                if (track.type.isLiveStream()) {
                    if (this.isNewBadHtml(track.uri)) {
                        this.pendingTrack = track;
                        final StreamInfoTask2 statsTask = new StreamInfoTask2(new StreamInfoTask2.DownloadListener2() {
                            @Override
                            public final void onStreamStats(final StreamStats streamStats) {
                                Radio252407.this.showTrackInfo(track, streamStats);
                            }

                            @Override
                            public final void onError(final String uri, final int code) {
                                // Codes -1 and -3 keep the URL in lastBadHtml.
                                if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE) {
                                    Radio252407.this.lastBadHtml = uri;
                                }
                                // Every error clears the task and pending track and closes the
                                // progress dialog, but only the two codes above record the URL.
                                Radio252407.this.trackInfoTask = null;
                                Radio252407.this.pendingTrack = null;
                                Radio252407.this.removeDialog(3);
                                Radio252407.this.showToast(Radio252407.this.getString(R.string.unable_to_get_track_info));
                            }
                        });
                        this.trackInfoTask = statsTask;
                        statsTask.execute(new String[] { track.uri });
                        return;
                    }
                    this.showTrackInfo(track, StreamStats.empty());
                    return;
                }
                this.pendingTrack = track;
                final TrackInfoListener streamInfoListener = new TrackInfoListener() {
                    @Override
                    public final void onTrackInfo(final TrackInfo info) {
                        Radio252407.this.showTrackInfo(track, info);
                    }
                };
                // Asset tracks are read from the APK assets. Example: folder "music" and URI
                // "a.mp3" open "music/a.mp3"; a null or empty folder opens the URI as given. Other
                // tracks use StreamInfoTask on the URI.
                if (track.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(streamInfoListener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        final String url = track.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrack = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio252407.this.removeDialog(3);
                                    Radio252407.this.showToast(track.title + "\n\n" + Radio252407.this.getString(R.string.error_unable_to_get_track_info));
                                }
                            });
                        }
                        return;
                    }
                }
                final StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
                this.trackInfoTask = streamInfoTask;
                streamInfoTask.execute(new String[] { track.uri });
                return;
            }
            // With no pending track the progress dialog has nothing to wait for, so its removal is
            // posted to run after preparation ends.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio252407.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 match the permissionRequestCode values passed by ensureStoragePermission; other
     * codes go to the superclass. The pending request is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // grantResults can be empty when the request is interrupted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * Only expandable playlists react. After an expand the playlist is expanded again; after a
     * save it is reloaded with the 24-hour limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio252407_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes exactly the keys onCreate reads back. The dialog's scroll offset is read from the
     * live view only while the dialog is showing; otherwise the last stored value is written.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds with BIND_AUTO_CREATE, which creates the service if needed, unless already bound or a
     * bind is pending. Each receiver is registered with LocalBroadcastManager only when its field
     * is null, and onStop unregisters and nulls it, so registrations never pile up.
     * syncPlaybackState at the end updates the UI when the service is already bound.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            if ((this.audioServiceReceiver = new AudioServiceReceiver()) != null) {
                this.localBroadcaster.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            if ((this.ringtoneReceiver = new SetRingtoneReceiver()) != null) {
                this.localBroadcaster.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252407.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev542436.app514676.Radio252407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev542436.app514676.Radio252407.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev542436.app514676.Radio252407.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev542436.app514676.Radio252407.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            if ((this.playlistReceiver = new PlaylistManagerReceiver()) != null) {
                this.localBroadcaster.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        this.syncPlaybackState();
    }

    /**
     * Saves an expandable playlist unless a save is running, cancels background work and the
     * blink, and unbinds with both bind flags reset so onStart binds again. It unregisters every
     * receiver, removes the progress loop posted on the time view, and drops cached views so the
     * next start looks them up and rewrites the title.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio252407_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        this.stopBlinking();
        if (this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressRunnable);
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopProgress();
    }

    /**
     * A toolbar color of -1 leaves the controls background unchanged. The text color is passed on
     * to applyToolbarColor, where -1 means using the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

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
     * Ignores every broadcast unless the service is on this screen's playlist. STATE_CHANGED
     * resolves the state name with valueOf, which throws for a missing or unknown name. Preparing
     * and Stopped reset progress, Playing restarts the progress loop through syncPlaybackState,
     * and Paused starts the blink; the rows are redrawn afterwards.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio252407.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (Radio252407.this.audioService != null) {
                            Radio252407.this.setTrackTitle(Radio252407.this.audioService.getNowPlayingText());
                        }
                        Radio252407.this.updatePlayPauseButtons(true);
                        Radio252407.this.stopBlinking();
                        if (Radio252407.this.seekBar != null) {
                            Radio252407.this.seekBar.setProgress(0);
                        }
                        Radio252407.this.setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Radio252407.this.resetProgress();
                        Radio252407.this.updatePlayPauseButtons(false);
                        Radio252407.this.stopBlinking();
                        // The title is blanked on stop unless it already shows the no_track text.
                        if (Radio252407.this.statusText != null && !Radio252407.this.statusText.equals(Radio252407.this.getString(R.string.no_track))) {
                            Radio252407.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Radio252407.this.syncPlaybackState();
                        Radio252407.this.updatePlayPauseButtons(true);
                        Radio252407.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Radio252407.this.updatePlayPauseButtons(false);
                        Radio252407.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Radio252407.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The seek position extra defaults to 0 when absent.
            if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio252407.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    Radio252407.this.seekBar.setProgress(position);
                    Radio252407.this.setTimeText(TimeFormatter.format(position));
                    return;
                }
                final int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                Radio252407.this.setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text is blanked while the service is
                // stopped and the title shows something other than no_track, matching the Stopped
                // case above.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Radio252407.this.audioService != null && Radio252407.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio252407.this.statusText != null && !Radio252407.this.statusText.equals(Radio252407.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = Radio252407.this.getString(R.string.no_track);
                }
                Radio252407.this.setTrackTitle(nowPlayingText);
                return;
            }
            // TRACK_CHANGED needs no work here. An ERROR broadcast shows its message as the title
            // when one is present.
            if (!"com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio252407.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's entries with the current playlist off the main thread and
     * returns whether any entry changed; onPostExecute then redraws the rows. doInBackground
     * dereferences activity, so it must be assigned before execute. isCancelled is checked before
     * each item, so cancelling in onStop ends the loop early.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio252407 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null)
                {
                    boolean isPlayingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // Outside this playlist, AudioItem.empty() is used for comparison instead of
                    // the service's item.
                    AudioItem currentTrack = isPlayingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String url = audioItem.uri;
                        boolean currentTrackItem = audioItem.isSameAs(currentTrack);
                        if (this.activity.audioCacheService.hasEntry(url))
                        {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                            // A cached entry loses its flag when caching is off or its file is
                            // gone. A downloaded but unflagged entry gets the flag if its file
                            // exists; otherwise its state is reset to NONE.
                            if (cacheItem.cached)
                            {
                                if (!(cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)))
                                {
                                    this.activity.audioCacheService.setFlag(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    this.activity.audioCacheService.setFlag(url, true);
                                }
                                else
                                {
                                    this.activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries are downloaded only with auto-download on, and only
                            // for downloadable non-live items. Playing or streaming states on any
                            // other track are set to STOPPED.
                            if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED)
                            {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                {
                                    this.activity.audioCacheService.download(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingThisPlaylist || !currentTrackItem))
                            {
                                this.activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current track gets STREAMING, PLAYING or PAUSED from the
                        // service. When the service is neither playing nor paused, the entry is
                        // left as it is.
                        if (isPlayingThisPlaylist && currentTrackItem)
                        {
                            CacheItem.CacheState newState;
                            if (this.activity.audioService.isPlaying())
                            {
                                if (this.activity.audioService.isStreaming())
                                {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else
                                {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else
                            {
                                if (!this.activity.audioService.isPaused())
                                    continue;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            this.activity.audioCacheService.setState(url, newState);
                            changed = true;
                        }
                    }
                } else
                {
                    // Without a bound audio service only the cached flag and file checks run; no
                    // playback states are touched.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String url = audioItem.uri;
                        if (this.activity.audioCacheService.hasEntry(url))
                        {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                            if (cacheItem.cached)
                            {
                                if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName))
                                    continue;
                                this.activity.audioCacheService.setFlag(url, false);
                            } else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    this.activity.audioCacheService.setFlag(url, true);
                                }
                                else
                                {
                                    this.activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (this.activity.playlist != null)
            {
                AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground returns an autoboxed boolean, so the cast holds; rows are redrawn
            // only for a changed, uncancelled run with a list present.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue() && this.activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist with the modes kept from the
     * old list, reconcile it with the service and redraw the list. LOADED also saves it back,
     * resyncs the UI and restarts the blink when paused, while EXPANDED always stops the refresh
     * progress. NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.Radio252407.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced: true when a service exists and either
                // has no playlist or holds the same playlist as the old one, so a service playing
                // another list is left alone.
                final boolean updateService = !(Radio252407.this.audioService == null || (Radio252407.this.audioService.getPlaylist() != null && !Radio252407.this.audioService.getPlaylist().isSamePlaylist(Radio252407.this.playlist)));
                final Playlist.RepeatMode repeatMode = Radio252407.this.playlist != null && Radio252407.this.playlist.repeatMode != null ? Radio252407.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Radio252407.this.getShuffleMode();
                // Repeat keeps the current list's mode (OFF without one) and shuffle comes from
                // getShuffleMode, overriding whatever the loaded playlist carried.
                final Playlist currentPlaylist = Radio252407_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio252407.this.playlist = currentPlaylist;
                    Radio252407.this.playlist.repeatMode = repeatMode;
                    Radio252407.this.playlist.shuffleMode = shuffleMode;
                    Radio252407.this.syncServicePlaylist(Radio252407.this.playlist);
                    Radio252407.this.refreshList();
                    // Saving right after loading writes the adopted playlist, with the modes
                    // applied above, back to the file.
                    Radio252407.this.savePlaylist();
                    if (updateService) {
                        Radio252407.this.audioService.setPlaylist(Radio252407.this.playlist);
                        Radio252407.this.audioService.playerType = 3;
                    }
                    Radio252407.this.syncPlaybackState();
                    if (Radio252407.this.audioService != null && Radio252407.this.isPlayingThisPlaylist() && Radio252407.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio252407.this.startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev542436.app514676.Radio252407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio252407.this.expandPlaylist();
            }
            else if ("com.mivorio.dev542436.app514676.Radio252407.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean updateService = !(Radio252407.this.audioService == null || (Radio252407.this.audioService.getPlaylist() != null && !Radio252407.this.audioService.getPlaylist().isSamePlaylist(Radio252407.this.playlist)));
                final Playlist.RepeatMode repeatMode = Radio252407.this.playlist != null && Radio252407.this.playlist.repeatMode != null ? Radio252407.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Radio252407.this.getShuffleMode();
                final Playlist currentPlaylist = Radio252407_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio252407.this.playlist = currentPlaylist;
                    Radio252407.this.playlist.repeatMode = repeatMode;
                    Radio252407.this.playlist.shuffleMode = shuffleMode;
                    Radio252407.this.syncServicePlaylist(Radio252407.this.playlist);
                    Radio252407.this.refreshList();
                    if (updateService) {
                        Radio252407.this.audioService.setPlaylist(Radio252407.this.playlist);
                        Radio252407.this.audioService.playerType = 3;
                    }
                }
                // Runs even when the manager had no current playlist, so the spinner never stays
                // open.
                Radio252407.this.stopProgress();
            }
            else if ("com.mivorio.dev542436.app514676.Radio252407.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
            else if ("com.mivorio.dev542436.app514676.Radio252407.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is resolved with valueOf, which throws for an unknown name;
                // only ERROR_EXPANDING stops the progress.
                final String status = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            Radio252407.this.stopProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
}
