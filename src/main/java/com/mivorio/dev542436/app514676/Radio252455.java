/*
 * Runs a radio playlist screen: it shows the tracks in a RecyclerView, drives playback through a
 * bound AudioService, and gets download and cache work done by AudioCacheService. The playlist is
 * either built directly from resource arrays or loaded, expanded and saved by the
 * Radio252455_PlaylistManager service. The manager hands results back through local broadcasts,
 * after which the activity adopts the manager's current playlist, syncs it with the audio service
 * and redraws the list. Buttons, list taps and context-menu entries become intents to
 * AudioService. AudioServiceReceiver turns the service's state, position and text broadcasts into
 * control, title and time updates. onStart binds the service and registers the receivers, and
 * onStop saves the playlist, unbinds and unregisters them, so the fields that hold these objects
 * are only live between the two calls.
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
 * The activity is the click listener for the play, pause and stop buttons, the row-tap listener
 * through onItemClick, and the context-menu builder through onCreateItemContextMenu. The menu it
 * builds is later decoded by onContextItemSelected.
 */
public class Radio252455 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean flag = true;

    /**
     * One checker is shared by every instance of the activity, and its only use is
     * isParentReachable with the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * The value -1 means the accent colour has not been read yet. onCreate fills it from AppInfo
     * only while it is still -1, and the share fallbacks pass it to AppInfo.getAppName.
     */
    int accentColor = -1;
    /**
     * Set only when onToolbarSwatchReady receives a colour other than -1. It is then used as the
     * background of the music controls.
     */
    private int toolbarColor;
    /**
     * Holds the last text given to setTrackTitle, even if no title view existed at that moment. It
     * is saved in the instance state and shown again in onCreate. The Stopped handling compares it
     * with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until playbackConnection receives the binder and again after onDestroy. Almost every
     * caller checks it first and silently does nothing while it is null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Both cache fields change only inside the cacheConnection callbacks. Callers that need the
     * cache service while it is null fall back to starting AudioCacheService with an intent.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * onStop cancels any running sync task and clears this field, so a stopped screen does no
     * background cache reconciliation.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * -1 in either field means no ringtone request is pending. pendingTrackIndex holds the track
     * position given to setAsSound. The two are always set and reset together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * A single Toast object is created lazily in showToast and reused. Each message only changes
     * its text and shows it again.
     */
    private Toast toast = null;
    /**
     * Both colours get their real values in applyToolbarColor, which onCreate calls with -1 and
     * onToolbarSwatchReady calls with the swatch text colour.
     */
    private int textColor = -536870913;
    private int tintColor = -536870913;
    /**
     * Together with serviceStarting this prevents a second bind. onStart binds only when both are
     * false, playTrack binds only while this is false, and onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * These switches decide which entries onCreateItemContextMenu adds, and whether
     * onContextItemSelected acts when one of those entries is picked. The ringtone entry also
     * needs telephony.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every blinkTimer tick. It decides whether the time text is shown or hidden on the
     * next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is being constructed, so the runnables posted to it from the
     * track-info callbacks run on the thread that built the activity.
     */
    private final Handler mainHandler = new Handler();
    private int lastRotation = -1;
    /**
     * A track index taken from the launching intent's "AutoPlayTrack" extra; -1 means no request
     * is pending. Whichever of onServiceConnected or refreshList first runs with both a playlist
     * and a service consumes it and resets it to -1, so the track is started at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null again if that menu drops it.
     * showRefreshProgress uses progressWhenReady instead while the item is missing.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was asked for before the menu existed. onCreateOptionsMenu
     * shows the progress as soon as the item is available, and hideRefreshProgress clears the
     * flag.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh entry in the options menu. It is true only for expandable playlists and
     * survives recreation through the saved state.
     */
    private boolean needRefreshAction;

    private Playlist playlist;
    private TrackInfoLoader cacheConnectionHandler;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * When set, play the first track once the service and the playlist are both available.
     * onCreate starts it as false, and each place that could act on it resets it.
     */
    private boolean autoPlayFirst;
    /**
     * Computed by Playlist.isExpandable from the track type and file arrays. It decides whether
     * onCreate loads the playlist through the manager or builds it in place. It also gates the
     * reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;

    /**
     * Receives the AudioService binder. It first reflects what the service is already doing, then
     * reconciles the two playlists, and finally runs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service whose get() can return null, which is
            // why each later use of audioService in this callback is guarded.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes the title, time and buttons before any playlist swap, so a track that is
            // already playing shows up as soon as the bind completes.
            updateNowPlaying();
            if (audioService != null) {
                // If the service is paused on this playlist, the time text starts blinking to
                // signal the pause.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Playlist reconciliation. If the service already holds a non-empty copy of
                    // the same playlist, the activity adopts the service's instance so that the
                    // current index and state match what is playing. If the service holds nothing,
                    // it gets the activity's playlist. If it holds a different non-empty playlist,
                    // neither branch runs and both lists are left as they are.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    // An explicit track index wins over playing the first track. Both requests are
                    // cleared afterwards so that refreshList cannot start playback a second time.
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
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is reset here. The audioService reference is kept until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. Once bound, the service is told to preload one data file
     * and then to switch to this screen's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName classname, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.preload("audio_cache.dat");
            audioCacheService.switchTo("Radio252455_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName classname) {
            // Losing the cache service also drops cacheConnectionHandler.
            cacheBound = false;
            cacheConnectionHandler = null;
        }
    };

    /**
     * Each tick toggles the current-time text between visible and invisible. It is started when
     * playback is paused on this playlist and stopped for Stopped, Preparing, Playing and in
     * onStop. Each stop is followed by making the text visible again, except in onStop.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the position once per call and re-posts itself after 1000 ms only while the
     * service reports it is playing. Ticking therefore ends on its own when playback stops. A
     * position of -1 means none is known, and the text then reads "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // When a seek bar is present it carries both the progress and the next tick.
                    // Otherwise the tick is posted on the time view.
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        setTimeText(TimeFormatter.format(currentTime));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * The contents of the track-info dialog. They are kept as fields so onPrepareDialog can fill
     * the views and so onSaveInstanceState can carry them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Non-null only while a track-info lookup for this item is pending behind the progress dialog.
     * It is saved under "GettingTrackInfo", and its presence in onCreate means a lookup was in
     * progress.
     */
    AudioItem trackInfoItem;
    boolean showingTrackInfo;
    /**
     * The running lookup task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and set to null when a result or an error arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The last stream URI whose statistics fetch failed with an I/O or parse error. For that URI
     * isDifferentFromLast returns false, so the next info request shows empty statistics instead
     * of fetching again.
     */
    volatile String lastBadHtml;

    /**
     * Builds the share text as the title followed by whichever of artist, album and year are
     * non-empty, in parentheses and separated by commas. For a remote item the URI is appended.
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". An item
     * with no title yields just its URI, and a null item yields empty text. Whatever the text, it
     * is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                text = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            text += album;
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
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * The request code (1 ringtone, 2 notification, 3 alarm) and the position are stored before
     * any prompt, because onRequestPermissionsResult reads pendingTrackIndex to finish the job.
     * With permission already granted it acts at once and clears both.
     */
    private void checkPermissionThenSet(int requestCode, final int position) {
        // Both values are stored before anything else, so that the rationale dialog, the system
        // prompt and onActivityResult can all finish or cancel the same request.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = position;
        boolean hasPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            // When the system suggests a rationale, the prompt is explained first. OK then
            // requests the permission using the stored request code, while Cancel or dismissing
            // the dialog drops the pending request.
            boolean shouldDisplayRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldDisplayRationale) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio252455.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, okListener, cancelListener);
            } else {
                // Without a rationale the system prompt appears at once. Its answer arrives in
                // onRequestPermissionsResult, which maps request codes 1, 2 and 3 to the three
                // sound types.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // permission has already been granted, continue
            switch (requestCode) {
                // Request codes 1, 2 and 3 stand for ringtone, notification and alarm. Any other
                // code sets nothing, but the pending state is still cleared below.
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    // Shows a dialog that uses the same listener for both of its buttons.
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing the dialog goes to the separate cancel
        // listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows the statistics fetched for a live stream. The task and item are cleared first so that
     * a later onSaveInstanceState no longer records a lookup as running. The dialog work is posted
     * to mainHandler, where the progress dialog is removed, the fields are filled, the scroll is
     * reset to the top and the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final StreamStats stats) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillStreamTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLast(item.uri);
                }
            });
        }
    }

    /**
     * Turns stream statistics into the dialog text. Statistics that are null, or that are the very
     * object StreamStats.empty() returns, leave the body empty and the title as the item title.
     * Otherwise the title becomes the item title, a blank line and the song title, and the body
     * lists online status (any non-zero status counts as online), current and unique listeners,
     * peak and maximum listeners, and bitrate, one per line. Artist, album and year are emptied so
     * the dialog hides those rows.
     */
    private void fillStreamTrackInfo(AudioItem item, StreamStats stats) {
        String body;
        if (stats != null && stats != StreamStats.empty()) {
            String lineEnding = System.getProperty("line.separator");
            trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + lineEnding + lineEnding + stats.getSongTitle() : item.title;
            body = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnding;
            body += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
            body += lineEnding;
            body += getString(R.string.metadata_peak_listeners, stats.peakListeners);
            body += lineEnding;
            body += getString(R.string.metadata_max_listeners, stats.maxListeners);
            body += lineEnding;
            body += getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            trackInfoTitle = item.title;
            body = "";
        }
        trackInfoShoutcast = body;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise the answer
     * depends on whether the path the service builds for that name exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    // Hands the given playlist to the audio service, keeping the current track if the service plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service and a new playlist. A service holding no
        // playlist simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds some playlist other than the activity's current one, the
                // index is carried over only if that playlist is the same list as the new one. If
                // it is a different list, the method returns and the service keeps its own
                // playlist.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only while it still points at the item
                    // the service reports as current. Otherwise the new list is searched, first
                    // for the item itself and then for its URI. An index that is not valid in the
                    // new list is not applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes on the service's playback state before it replaces the
                // service's playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as a row that is no longer bound, is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
     * and the item id encodes the row position, and onContextItemSelected decodes both. An invalid
     * position adds nothing. A null item gets a generic header and no track-info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                AudioItem item = this.playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (this.ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (this.notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252455_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached is delegated to the shared ParentChecker under
        // the "material" key.
        return Radio252455.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Called after returning from the system write-settings screen. Continues a pending ringtone request
    // if writing settings is now allowed, otherwise drops it.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one requestWriteSettingsPermission uses to open the system
        // write-settings screen.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    // Re-enters checkPermissionThenSet, which stores the pending values again and
                    // may now ask for storage permission before the sound is set. If writing
                    // settings is still refused, the pending request is dropped.
                    checkPermissionThenSet(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the activity's playlist to the service and starts it at the playlist's
            // current index, or at 0 when there is no playlist. With no bound service the tap does
            // nothing.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
                return;
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            } else if (id == R.id.prev) {
                // If the service is playing this playlist, previous and next are sent to the
                // service. Otherwise only the local cursor moves and the rows are redrawn, and
                // playback does not start. With no playlist at all an error toast is shown.
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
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
                // Toggles shuffle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or
                // repeat mode counts as OFF, so the first tap selects ONE_TRACK.
                switch (this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set when the menu was built. An id of -1 is not a
        // row entry and is passed to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                // Ringtone
                if (ringtoneEnabled) {
                    // Changing a system sound needs the write-settings permission first. If that
                    // is missing, the user is sent to grant it, and onActivityResult resumes the
                    // request. Every sound case returns true even when its feature is switched
                    // off.
                    if (canWriteSettings()) {
                        checkPermissionThenSet(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;
            case 2:
                // Notification Sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            case 3:
                // Alarm Sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            case 4:
                // Share
                if (shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            // The share text comes from buildNowPlayingText, with the app name as
                            // the fallback when the text is empty. If there is no playlist or no
                            // item, only an error toast is shown and nothing is sent.
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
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
                return true;
            case 6:
                // Track Info
                if (this.playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Storing the item and showing dialog 3 is enough: onPrepareDialog for
                        // that id starts the lookup that matches the item type.
                        this.trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                // Download
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(position);
                    if (track != null) {
                        // Download-then-play, only for downloadable items that are not live
                        // streams. A play intent for this track is wrapped in a PendingIntent
                        // together with a nested PendingIntent that reloads this screen's playlist
                        // file. The cache service fires it when the download completes. Both
                        // PendingIntents take fresh request codes from RequestCodes.next() so they
                        // do not match each other.
                        if (track.isDownloadable() && !track.type.isLiveStream()) {
                            int startPlaybackRequestCode = RequestCodes.next();
                            Playlist list = this.playlist;
                            String title = track.title;
                            Intent intent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", position);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                            if (list != null) {
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", list.id);
                            }
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio252455_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio252455_PlaylistManager.createLoadIntent(this, "Radio252455_playlist.json");
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playIntent = PendingIntent.getService(this, startPlaybackRequestCode, intent, 0);
                            if (playIntent != null) {
                                // A bound cache service is called directly. Otherwise
                                // AudioCacheService is started with a DOWNLOAD intent that carries
                                // the URI, the autoplay flag and the play PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(track.uri, false, true, playIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", track.uri);
                                    cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(cacheIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                return true;
            case 12:
                // Queue for Download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (track.isDownloadable() && !track.type.isLiveStream()) {
                            // Queueing uses the same service call or DOWNLOAD intent as the
                            // download case, but with autoplay false and no play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                return true;
            case 13:
                // Stop Download
                if (this.playlist != null) {
                    // Cancelling a download needs the bound cache service. Without one the entry
                    // does nothing.
                    if (audioCacheService != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                }
                return true;
            case 14:
            case 15:
                // Play
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause
                if (audioService != null) {
                    if (playlist != null) {
                        // Pause and stop act only when the service is on the same playlist and
                        // this row is its current track. Any other row is ignored.
                        boolean isPlayingThisList = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                        if (isPlayingThisList) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                return true;
            case 17:
                // Stop
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isPlayingThisList = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                        if (isPlayingThisList) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                return true;
            case 18:
                // Clear from Cache
                if (this.audioService != null) {
                    if (playlist != null) {
                        // Clearing a row from the cache first stops playback if that row is the
                        // current track, then sets its cache size to 0. The rows are redrawn only
                        // when something was done, which means playback was stopped or a cache
                        // service was bound.
                        boolean isPlayingThisList = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                        if (isPlayingThisList) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setSize(this.playlist.getUri(position), 0);
                            }
                            isPlayingThisList = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setSize(this.playlist.getUri(position), 0);
                                isPlayingThisList = true;
                            }
                        }
                        if (isPlayingThisList) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                return true;
            case 19:
                // Delete Downloaded File
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        // Deleting the downloaded file uses the bound cache service when there is
                        // one, and otherwise a DELETE intent to AudioCacheService with the URI.
                        if (this.audioCacheService != null) {
                            audioCacheService.delete(track.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", track.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio252455_activity_title);
        // The stub is replaced by the radio_controls layout. Setting the inflated id to NO_ID
        // keeps the id that the layout's root already has.
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(View.NO_ID);
            View view = vs.inflate();
            if (view == null) {
                vs.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up after the stub has been inflated, because they belong to the
        // inflated controls.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // The layout must contain the recycler view, since it is used here without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }
        boolean gettingTrackInfo = false;
        // A saved trackInfoItem means an info fetch was running when the state was saved, so
        // gettingTrackInfo is set.
        if (savedInstanceState != null) {
            // The saved state restores the track-info dialog fields, the status text, pending
            // refresh progress and whether the playlist is expandable. The keys match those
            // written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so recreating the activity does not
        // auto-play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // If the manager is idle, an expandable playlist is loaded from its saved file, accepting
        // a copy up to a day old. While the track-info dialog or a lookup is being restored the
        // age limit passed is 0. A non-expandable playlist is built at once from the resource
        // arrays and shown.
        if (!Radio252455_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio252455_track_types,
                    R.array.Radio252455_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio252455/radio_playlist_83";
                Playlist.PlaylistExpander filled = expander.fromResources(this,
                        R.array.Radio252455_track_files,
                        R.array.Radio252455_track_titles,
                        R.array.Radio252455_track_descriptions,
                        R.array.Radio252455_track_types);
                filled.loadMode = Playlist.LoadMode.AUTOMATIC;
                filled.shuffleMode = this.getPlaylistMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.ownerClassName = this.getClass().getName();
                playlist = filled.build();
                refreshList();
            }
        } else {
            // If the manager is already loading, the activity only works out on a fresh start
            // whether a refresh action is needed, and shows progress if an expansion is running.
            // The playlist itself arrives later through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio252455_track_types,
                        R.array.Radio252455_track_files);
            }
            if (Radio252455_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // Passing -1 makes the text colour come from the toolbar theme until a swatch colour
        // arrives.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 shows the track info and dialog 3 is the progress spinner for a lookup.
            // Closing dialog 2 in either way clears showingTrackInfo so it is not restored after
            // recreation.
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                return dialog;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner aborts the task and removes the dialog, so the next
                // showDialog(3) builds a fresh one and starts a new lookup in onPrepareDialog.
                // Nothing happens if no task is recorded.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is pinned to the action bar with its icon, or removed when sharing is
        // off.
        if (shareMenuEnabled) {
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
        // The refresh item is kept only when needed. Progress that was requested before the menu
        // existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled and the service reference is dropped, so later
        // callbacks see no service.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved before the playlist is rebuilt, so refreshList can
                // restore it when the expanded list arrives.
                saveListState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;
            }
            case R.id.share: {
                String text = "";
                String title = "";
                // Share prefers the service's now-playing text when it has a current track,
                // skipping it if it equals the no_track string. A remote track's URI is appended.
                // Otherwise the text is built from the playlist's current item. If everything is
                // empty, the app name is used.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    title = audioService.getNowPlayingText();
                    if (title != null) {
                        if (title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null) {
                        if (track.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += track.uri;
                        }
                    }
                } else if (this.playlist != null
                        && this.playlist.getCurrentIndex() != -1) {
                    AudioItem track = this.playlist.getCurrentItem();
                    text = buildNowPlayingText(track);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                isHandled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                isHandled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            // The shuffle items apply the mode but report unhandled, so the base class also sees
            // the selection. The repeat items are handled only when a playlist exists.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                isHandled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                isHandled = false;
                break;
            case R.id.repeat_mode_off:
                isHandled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                isHandled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                isHandled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;
            default:
                isHandled = false;
                break;
        }
        return (isHandled || super.onOptionsItemSelected(item));
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and playback snapshot are written every time the screen goes to the
        // background.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs every time a managed dialog is about to be shown. For id 2 it refreshes the views
        // from the fields; for id 3 it starts the lookup.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (this.showingTrackInfo) {
                    if (this.trackInfoView != null) {
                        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            // An empty title falls back to the track_has_no_title string.
                            titleText.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                        }
                        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                        // Each of the artist, album, year, statistics and description rows is made
                        // of a heading, a separator line and a text view. The row is hidden when
                        // its string is null or empty, and shown with the text otherwise.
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
                        } else {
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
                        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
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
                        } else {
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
                        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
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
                        } else {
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
                        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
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
                        } else {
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
                        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                        if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                                return;
                            }
                            return;
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(this.trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                // The scroll restore is posted so it runs after the dialog has
                                // laid out its content. Scrolling before layout would not reach
                                // the saved offset.
                                final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
                break;
            case 3:
                final AudioItem item = this.trackInfoItem;
                if (item != null) {
                    // For a live stream whose URI is not the last failed one, statistics are
                    // fetched with StreamInfoTask2. A URI that failed before goes straight to
                    // showTrackInfo with empty statistics.
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLast(item.uri)) {
                            this.trackInfoItem = item;
                            StreamInfoTask2.DownloadListener2 handler = new StreamInfoTask2.DownloadListener2() {
                                @Override
                                public void onStreamStats(StreamStats info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String uri, int code) {
                                    // Only I/O and parse errors mark the URI as bad. Other error
                                    // codes leave it eligible for a new fetch. Every error clears
                                    // the lookup, removes the spinner and shows a toast.
                                    if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE) {
                                        lastBadHtml = uri;
                                    }
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(3);
                                    Toast.makeText(Radio252455.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            };
                            StreamInfoTask2 task = new StreamInfoTask2(handler);
                            this.trackInfoTask = task;
                            task.execute(new String[] {item.uri});
                            return;
                        } else {
                            this.showTrackInfo(item, StreamStats.empty());
                            return;
                        }
                    }
                    this.trackInfoItem = item;
                    // The listener for files and non-live remote items. A null info gives empty
                    // artist, album, title and year, and an empty title falls back to the item
                    // title. The dialog update is posted to mainHandler.
                    TrackInfoListener handler = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            final String artist = info != null ? info.artist : "";
                            final String album = info != null ? info.album : "";
                            final String title = info != null ? info.title : "";
                            final String year = info != null ? info.year : "";
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = (title == null || title.length() <= 0) ? item.title : title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                        isDifferentFromLast(item.uri);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(handler);
                        this.trackInfoTask = task;
                        try {
                            String trackPath = item.uri;
                            String playlistFolder = this.playlist != null ? this.playlist.folder : null;
                            // An asset path is joined with the playlist folder. For example folder
                            // "radio" and URI "a.mp3" give "radio/a.mp3", while a null or empty
                            // folder uses the URI alone. If the asset cannot be opened, the lookup
                            // is cleared and a toast replaces the spinner.
                            String path = playlistFolder != null && !"".equals(playlistFolder) ? playlistFolder + "/" + trackPath : trackPath;
                            AssetFileDescriptor fd = this.getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[] {fd});
                            return;
                        } catch (IOException error) {
                            error.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.mainHandler != null) {
                                this.mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Toast.makeText(Radio252455.this, R.string.error_reading_audio_file_metadata, Toast.LENGTH_LONG).show();
                                        Radio252455.this.removeDialog(3);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    StreamInfoTask remoteTask = new StreamInfoTask(handler);
                    this.trackInfoTask = remoteTask;
                    remoteTask.execute(new String[] {item.uri});
                    return;
                }
                // A null trackInfoItem means there is nothing to look up, so the spinner is
                // removed and the user is told the item is gone.
                if (this.mainHandler != null) {
                    this.mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            Toast.makeText(Radio252455.this, R.string.selected_item_no_longer_in_playlist, Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Codes 1 to 3 apply the sound to the track stored in pendingTrackIndex, but only if the
        // first permission was granted. The pending pair is cleared afterwards for every code,
        // including codes handed to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. The manager's saved status decides
        // whether to expand again or reload the saved file.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio252455_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS; // Restore cached playlist if not older than a day.
                loadPlaylist(maxAgeMillis);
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
        // Marks that a configuration change is retaining this instance. onPause sets it back to
        // false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is written only while a lookup is pending, which is how onCreate knows to treat
        // the restart as mid-lookup.
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // offset is written and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View trackInfoScrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                this.trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playbackSource = PodcastPreferences.getPlayerType(this);
        // START binds with BIND_AUTO_CREATE, so the service is created if it is not already
        // running. The flags stop a second bind while one is pending.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null. onStop unregisters it and sets
        // the field to null, so every start registers each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter brFilter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
            brFilter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            brFilter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
            brFilter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
            brFilter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
            brFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, brFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter brFilter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            brFilter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            brFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(this.setRingtoneReceiver, brFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter brFilter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252455.PlaylistManager.broadcast.PLAYLIST_LOADED");
            brFilter.addAction("com.mivorio.dev542436.app514676.Radio252455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            brFilter.addAction("com.mivorio.dev542436.app514676.Radio252455.PlaylistManager.broadcast.PLAYLIST_SAVED");
            brFilter.addAction("com.mivorio.dev542436.app514676.Radio252455.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            brFilter.addAction("com.mivorio.dev542436.app514676.Radio252455.PlaylistManager.broadcast.ERROR");
            brFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, brFilter);
            }
        }
        // Refreshes the controls from whatever service reference is held at this point.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving one.
        if (playlistExpandable) {
            if (!Radio252455_PlaylistManager.isSaving(Radio252455.this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // Unbinding resets both flags so that the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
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
        // Stops the progress ticks posted on the time view. The cached title view and seek bar are
        // dropped so they are looked up again, and looking them up again also lets
        // updateNowPlaying rewrite the title.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlLayout != null) {
                musicControlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * The mode goes to the activity's playlist and to the service's playlist, which may be the
     * same object. It is then stored as its name under PLAYLIST_MODE with a synchronous commit. A
     * toast appears only for non-empty text, and the options menu passes null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Same as setPlaylistMode, but the mode reaches the service through its setRepeatMode call and
     * is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * False for a null URL or for the URI whose last statistics fetch failed. Only then is the
     * network fetch skipped.
     */
    private boolean isDifferentFromLast(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Stores the pending request, then asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, which onActivityResult picks up. Cancel or
     * dismissal drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, final int position) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, okListener, cancelListener);
    }

    /**
     * Empty or null text is ignored. Otherwise the shared Toast is given the new text and shown.
     */
    private void showToast(String text) {
        if (text == null || text.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * The time view is looked up on first use and cached. onStop never clears it, unlike the title
     * view.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void applyToolbarColor(int textColor) {
        // -1 asks for the colour from the toolbar theme. If the theme attribute is missing, the
        // previously stored text colour is kept.
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }
        // The tint starts as the text colour and is replaced by the themed accent colour when a
        // toolbar theme exists.
        this.tintColor = this.textColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.textColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN keeps each icon's shape and paints it entirely in the text colour.
            playButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.textColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.textColor);
        }
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setAsSound(final int position, final int type) {
        // Checks run in order: external storage mounted, a playlist present, a valid index, an
        // item that is not a live stream, and telephony when the type is a ringtone. Each failure
        // shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            // The actual work is done by SetRingtoneService from the item, the
                            // playlist folder and the sound type. Its outcome comes back as a
                            // broadcast to SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitle(String title) {
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The playlist's current index is set first. The item is then read from the adapter, and
     * without an adapter or item no intent is sent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position); // Set current to the index specified.
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view is what makes updateNowPlaying write the new
                // title.
                trackTitleView = null; // makes updateNowPlaying() refresh the track title
                // If not yet bound, the same play intent is used to bind, and onServiceConnected
                // refreshes the controls. Otherwise the refresh happens now.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    private String getTypeLabel(int type) {
        int id;
        // Maps the three RingtoneManager types to their labels. Any other type throws
        // IllegalArgumentException, and every caller here passes one of the three.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A fresh playlist shell with this screen's name and modes is placed in the manager before
     * EXPAND starts. The intent passes the resource arrays to fill it from, the file to save it to
     * afterwards, and the request to save once expanded. The result arrives as PLAYLIST_EXPANDED,
     * or as ERROR with ERROR_EXPANDING, and either one hides the progress.
     */
    private void expandPlaylist() {
        Intent intent =  new Intent("com.mivorio.dev542436.app514676.Radio252455.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio252455_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio252455/radio_playlist_83";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio252455_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252455_track_files);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252455_track_titles);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252455_track_descriptions);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252455_track_types);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252455_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with the activity as its click and context-menu
        // listener. Later calls only hand it the current playlist.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(Radio252455.this, Radio252455.this,
                    Radio252455.this, this.playlist, R.layout.audio_list_row_radio252455);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        // A pending auto-play starts only if the service is stopped, or is paused on a different
        // playlist, so it never interrupts active playback. The pending request is cleared either
        // way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Shuffle and repeat modes are stored in this named preferences file. The scroll state uses
     * the activity's own preferences instead.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Takes the shuffle mode from the activity's playlist, then from the service, and falls back
     * to SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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

    private void restoreScrollPosition() {
        // Reads the saved first visible row from the activity's private preferences, defaulting to
        // 0 so the list starts at the top.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION, for example when no row is completely visible, is stored as 0. With a
            // playlist, its playback state name and current index are stored as well.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True when the service's playlist is the same list as the activity's, whatever the playback
     * state. Pausing or stopping does not change it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null
                && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Ignores every broadcast unless the service is on this playlist. Broadcasts about another
     * screen's playback therefore leave these controls untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isThisPlaylist = isPlayingThisPlaylist();
            if (!isThisPlaylist) {
                return;
            }
            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
                String extraState = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the state extra is missing or is not a PlaybackState
                // name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(extraState);
                switch (playbackState) {
                    // Stopped resets the seek bar and time, shows the play button and stops the
                    // blinking. It also blanks the title unless it already reads the no_track
                    // string.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControlButtons(false);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null) {
                            String noTrackText = getString(R.string.no_track);
                            if (!statusText.equals(noTrackText)) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Playing goes through updateNowPlaying, which also restarts the
                    // once-per-second progress ticks.
                    case Playing:
                        updateNowPlaying();
                        updateControlButtons(true);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        updateControlButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
                // After any state change the rows are redrawn so that each row's play state is
                // current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position extra defaults to 0, and the time text follows it even
                    // when there is no seek bar.
                    int newPosition = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setTimeText(TimeFormatter.format(newPosition));
                } else {
                    int newPosition = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(newPosition));
                }
                return;
            } else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. When the service is stopped and the
                // title is not the no_track string, the incoming text is replaced by an empty
                // title, matching the Stopped handling.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null) {
                    String noTrackText = getString(R.string.no_track);
                    if (!statusText.equals(noTrackText)) {
                        text = "";
                    }
                }
                setTrackTitle(text);
                return;
            } else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
                return;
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Reconciles the cache service's records for each playlist track with the files on disk, on a
     * background thread, reading the activity's fields through radio. The field must be set before
     * execute. The result is whether any record changed, and onPostExecute then redraws the list
     * unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio252455 radio;

        @Override
        protected final Object doInBackground(Object[] objArray) {
            Playlist playlist = radio.playlist;
            boolean changed = false;
            if (playlist != null && radio.audioCacheService != null) {
                // Cache settings are read once per run and apply to every track in the loop.
                boolean cacheInternal = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    boolean isPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // Only when the service is on this playlist is its current item used.
                    // Otherwise an empty item is used, so no track counts as current.
                    AudioItem current = isPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String url = audioItem.uri;
                        boolean isCurrentTrack = audioItem.isSameAs(current);
                        if (radio.audioCacheService.isCached(url)) {
                            CacheItem cacheItem = radio.audioCacheService.getItem(url);
                            // A record flagged as cached loses the flag when caching is off or its
                            // file is missing. A DOWNLOADED record without the flag gets the flag
                            // if the file exists, and is reset to NONE otherwise.
                            if (cacheItem.cached) {
                                if (!(cacheInternal && radio.cachedFileExists(cacheItem.fileName))) {
                                    radio.audioCacheService.setFlag(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheInternal && radio.cachedFileExists(cacheItem.fileName)) {
                                    radio.audioCacheService.setFlag(url, true);
                                } else {
                                    radio.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued tracks start downloading when auto-download is on. A PLAYING
                            // or STREAMING record that is no longer the current track is marked
                            // STOPPED.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    radio.audioCacheService.download(audioItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlaylist || !isCurrentTrack)) {
                                radio.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's record takes the service state: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (isPlaylist && isCurrentTrack) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    radio.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (radio.audioService.isPaused()) {
                                radio.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file reconciliation runs, and no
                    // play-state records change.
                    int count = radio.playlist.size();
                    changed = false;
                    for (int idx = 0; idx < count && !this.isCancelled(); idx++) {
                        AudioItem audioItem = radio.playlist.getItem(idx);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (radio.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (cacheInternal && radio.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheInternal && radio.cachedFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setFlag(url, true);
                                    } else {
                                        radio.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService audioCacheService = radio.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The background step always returns a Boolean.
            boolean changed = (Boolean)result;
            if(!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent =  new Intent("com.mivorio.dev542436.app514676.Radio252455.PlaylistManager.action.LOAD", null,
                this, Radio252455_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252455_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev542436.app514676.Radio252455.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service keeps the loaded playlist only if it has none or already plays this one.
                boolean sameList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The repeat and shuffle modes of the old playlist are carried over, so a reload
                // keeps the user's choices.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager publishes the loaded list as its current playlist. The activity
                // adopts it, syncs the service, redraws and saves it again, then restores the
                // pause blinking if needed.
                Playlist currentPlaylist = Radio252455_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if("com.mivorio.dev542436.app514676.Radio252455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from resources.
                expandPlaylist();
            } else if("com.mivorio.dev542436.app514676.Radio252455.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, but without a save, since the expand request already asked
                // the manager to save. Progress is hidden even if no playlist came back.
                boolean sameList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist currentPlaylist = Radio252455_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev542436.app514676.Radio252455.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev542436.app514676.Radio252455.PlaylistManager.broadcast.ERROR".equals(action)) {
                String extraStatus = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (extraStatus != null) {
                    // Enum.valueOf throws for an unknown status name. Only ERROR_EXPANDING hides
                    // the progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(extraStatus);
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
     * Expands the refresh item's action view. Without an item the request is only remembered for
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }
    }

    /**
     * Collapses the action view when the item exists, and always clears any remembered request.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Before API 23 there is no separate write-settings grant, so the answer is true. From API 23
     * the answer comes from Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as telephony. Only PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is on this playlist.
     */
    private void updateControlButtons(boolean playing) {
        boolean playingThisList = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playingThisList ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playingThisList ? View.VISIBLE : View.GONE);
        }
    }

    private void updateNowPlaying() {
        // Does nothing unless the service is on this playlist. The title is written only when the
        // title view has not been cached yet, which is the case after playTrack or onStop.
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentTime = audioService.getPosition();
                    setTimeText(currentTime != -1 ? (TimeFormatter.format(currentTime)) : "0:00");
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            // Removing the callback before re-posting keeps a single chain of
                            // progress ticks, so the time is not updated twice per second.
                            timeCurrentView.removeCallbacks(progressRunnable);
                            timeCurrentView.postDelayed(progressRunnable, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updateControlButtons(audioService.isPlaying());
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        // Ringtone, notification and alarm sounds are refused unless external storage reports
        // MEDIA_MOUNTED.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void savePlaylist() {
        Intent intent =  new Intent("com.mivorio.dev542436.app514676.Radio252455.PlaylistManager.action.SAVE", null,
                this, Radio252455_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252455_playlist.json");
        // The manager reads the playlist to save from its static current-playlist slot, so the
        // slot is set before the SAVE intent is started.
        Radio252455_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }
}
