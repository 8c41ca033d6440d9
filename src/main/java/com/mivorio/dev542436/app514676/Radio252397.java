/*
 * Shows a radio playlist in a RecyclerView, plays it through a bound AudioService, and keeps the
 * buttons, seek bar, time text and title in step with that service's local broadcasts. The
 * playlist is built from resource arrays, or, when it is expandable, it comes from
 * Radio252397_PlaylistManager. That manager is driven by LOAD, EXPAND and SAVE intents and answers
 * with broadcasts that PlaylistManagerReceiver turns into a new adapter list and service playlist.
 * onStart binds the service and registers the receivers, and onStop saves, unbinds and
 * unregisters. Context menu actions show track info dialogs, share, drive the audio cache, or set
 * a ringtone after a chain of permission checks.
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

import com.mivorio.dev542436.app514676.Playlist.AdvanceMode;
import com.mivorio.dev542436.app514676.Playlist.LoadMode;
import com.mivorio.dev542436.app514676.Playlist.RepeatMode;
import com.mivorio.dev542436.app514676.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Each control button gets this activity as its click listener. The activity is also passed three
 * times to the PlaylistAdapter constructor, so row clicks and row context menus call back into
 * onItemClick and onCreateItemContextMenu here.
 */
public class Radio252397 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	//region Constants
	private static final int TRACKINFO_DIALOG = 0x00000002;
	/**
	 * The three permission request codes double as the ringtone "type" passed through
	 * checkStoragePermissionAndSet and pendingPermissionType. They are mapped to RingtoneManager
	 * types only where the sound is finally set.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST = 0x00000001;
	/**
	 * Stored in pendingPermissionType, and returned as the requestCode of
	 * onRequestPermissionsResult, which maps it to RingtoneManager.TYPE_NOTIFICATION.
	 */
	private static final int NOTIFICATION_PERMISSION_REQUEST = 0x00000002;
	/**
	 * Maps to RingtoneManager.TYPE_ALARM in both checkStoragePermissionAndSet and
	 * onRequestPermissionsResult.
	 */
	private static final int ALARM_PERMISSION_REQUEST = 0x00000003;
	/**
	 * Request code for the system write-settings screen started by requestWriteSettingsPermission.
	 * onActivityResult matches on it to resume the pending ringtone request.
	 */
	private static final int WRITE_SETTINGS_RESULT = 0x0000032;
	/**
	 * Managed dialog id for the indeterminate progress dialog. Its onPrepareDialog branch is what
	 * actually starts the background track info fetch.
	 */
	private static final int TRACKINFO_LOADING_DIALOG = 0x00000003;
	//endregion

	//region Statics
	private static boolean defaultFlag = true;
    /**
     * A single shared checker, used by isParentReachable with the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();
	//endregion

    //region Members
    int          appAccentColor                = -1;
    /**
     * Set only by onToolbarSwatchReady when it gets a colour other than -1, and then painted
     * behind the music controls.
     */
    private int          toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved under "StatusText" so onCreate can show it
     * again, and the receiver compares it with the no_track string to decide whether to blank the
     * title.
     */
    private String       statusText;
    /**
     * Filled from the binder's serviceRef in onServiceConnected. Almost every use is null-checked
     * because the connection may not have arrived yet; onDestroy clears it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheServiceConnection. Most cache actions fall back to starting AudioCacheService
     * with an intent when this is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * -1 means nothing is pending. It holds one of the *_PERMISSION_REQUEST codes while a
     * permission dialog, system prompt or write-settings screen is open, so the request can resume
     * when the user returns.
     */
    private int pendingPermissionType = -1; // set when permission is requested
    /**
     * Playlist position paired with pendingPermissionType. It is reset to -1 together with that
     * field on every deny, cancel or completion path.
     */
    private int pendingTrackIndex = -1; // set when permission is requested
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager    localBroadcastManager;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType           playerType               = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so quick successive mode changes replace the text on
     * screen instead of stacking several toasts.
     */
    private Toast                toast                    = null;
    /**
     * Both colour fields start at the same literal value; applyThemeColor overwrites them from the
     * toolbar theme or from the swatch text colour.
     */
    private int                  themeColor               = -536870913;
    private int                  themeAccent              = -536870913;

    /**
     * Cancelled and cleared in onStop, so a cache sync started for this screen does not outlive
     * it.
     */
    private CacheSyncTask cacheTask;

    /**
     * serviceBound is true between onServiceConnected and the unbind in onStop. bindRequested
     * stops onStart from calling bindService again while a bind is still in flight.
     */
    private boolean             serviceBound             = false;
    private boolean             bindRequested            = false;

    /**
     * Inflated once, when onCreateDialog builds TRACKINFO_DIALOG. onPrepareDialog fills it from
     * the trackInfo* fields, and onSaveInstanceState reads its scroll position.
     */
    private View  trackInfoView;
    /**
     * The trackInfo* values are written by showTrackInfo, read by onPrepareDialog, and saved and
     * restored under matching bundle keys, so an open info dialog survives recreation with the
     * same text and scroll offset.
     */
    int     trackInfoScrollY;
    String  trackInfoTitle;
    String  trackInfoAlbum;
    String  trackInfoArtist;
    String  trackInfoYear;
    String  trackInfoShoutcast;
    String  trackInfoDescription;
    /**
     * Non-null while info for this item is being fetched. It is saved as the "GettingTrackInfo"
     * parcelable and read by the loading dialog's onPrepareDialog to decide what to fetch.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch task. It is cancelled when the loading dialog is cancelled or the activity is
     * destroyed, and cleared by every completion path.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Read by isNewUrl and kept across recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that needs expansion by the playlist
     * manager. It decides whether onStop saves and whether onRestart reloads.
     */
    private boolean            playlistExpandable;

    /**
     * When set, the service connection or updateAdapter plays track 0 once and then clears it.
     * onCreate resets it to false.
     */
    private boolean            needsAutoPlay;
    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds, and they are
     * checked again in onContextItemSelected before acting.
     */
    private boolean            ringtoneEnabled          = false;
    private boolean            notificationEnabled      = false;
    private boolean            alarmEnabled             = false;
    private boolean            shareEnabled             = true;
    private boolean            shareMenuEnabled         = true;
    /**
     * Toggled on each blinkTimer tick, so the time text alternates between visible and invisible
     * while paused.
     */
    private boolean            blinkVisible             = false;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean            retainingInstance;
    protected RecyclerView       recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and also when the menu drops it.
     * showRefreshAction falls back to startProgressWhenReady in that case.
     */
    private MenuItem           refreshMenuItem;
    /**
     * Records that a refresh spinner was requested before the menu existed. onCreateOptionsMenu
     * replays it, and the value is saved across recreation.
     */
    private boolean            startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu. It is true for expandable playlists.
     */
    private boolean            needRefreshAction;
    /**
     * Created with the thread that constructs the activity, so posts from fetch callbacks run
     * dialog and toast work there.
     */
    private final Handler      uiHandler                = new Handler();
    /**
     * True from the moment showTrackInfo opens the info dialog until its OK button or cancel. It
     * is saved so that onCreate treats the instance as restoring.
     */
    boolean            showingTrackInfo;
    /**
     * Rotation of the default display, captured in onCreate.
     */
    private int                displayRotation          = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * consumed once by the service connection or by updateAdapter.
     */
    private int autoPlayTrack = -1;

    /**
     * The activity's playlist. It can be swapped for the service's own instance when both describe
     * the same list, so index changes are then shared.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader currentCacheItem;

    /**
     * These views are looked up lazily with findViewById. onStop and playTrack null some of them
     * so later calls fetch them again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    //endregion

    //region Helpers
    /**
     * Builds the now playing text used for sharing.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Returns listening_to formatted with a track description. A null item gives an empty
        // track part, and an item with no title falls back to its uri alone.
        String track = "";
        if (audioItem == null) {
            track = "";
        } else if (audioItem.title == null || audioItem.title.length() == 0) {
            // A titled item never reaches this branch, so a remote item with no title gets its uri
            // exactly once.
            if (audioItem.uri != null && audioItem.uri.length() > 0) {
                track = audioItem.uri;
            } else {
                track = "";
            }
        } else {
            String title = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            // see what info is available.
            boolean hasArtist;
            hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // When artist, album and year are all empty, no parentheses are added and the title
            // stands alone.
            if (hasArtist || hasAlbum || hasYear) {
                title += " (";
                if (hasArtist) {
                    title += artist;
                    if (hasAlbum) {
                        title += ", " + album;
                    }
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else {
                    if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear){
                        title += year;
                    }
                }
                title += ")";
            }
            track = title;
            // Remote items also carry their address, separated by a space, for example "Song (A) "
            // followed by the item's uri.
            if (audioItem.isRemote()) {
                if (track.length() > 0) {
                    track += " ";
                }
                track += audioItem.uri;
            }
        }
        // The formatted resource string wraps whatever track text was built, even an empty one.
        return getString(R.string.listening_to, track);
    }

    /**
     * Checks the storage permission and, if granted, sets the track as a ringtone, notification or alarm sound.
     * @param type Ringtone type to set.
     * @param trackIndex Index of the track to set.
     */
    private void checkStoragePermissionAndSet(int type, int trackIndex) {
        // Stored before any prompt so that the dialog listeners, onRequestPermissionsResult and
        // onActivityResult can resume with the same type and track.
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        // check for storage permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android wants a rationale, the app's own dialog comes first. Only its OK button
            // goes on to the system permission prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okAndCancelListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type, so
                                // onRequestPermissionsResult can map it back to ringtone,
                                // notification or alarm.
                                ActivityCompat.requestPermissions(Radio252397.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The negative button shares this listener, and any button other
                                // than positive drops the pending request.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing with back or an outside touch also clears the pending request, so a
                // later result cannot act on a stale track.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, okAndCancelListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission is already granted, so the type is mapped to a RingtoneManager type right
            // away. A type outside the three codes sets nothing but still clears the pending
            // state.
            switch (type) {

                case RINGTONE_PERMISSION_REQUEST:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after a direct set, so a later onActivityResult with the write-settings code
            // does not repeat it.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Load the playlist from file.
     * @param maxAgeMillis maximum age of the saved playlist in milliseconds
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager service to load the saved JSON file. The outcome comes back as
        // a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast that PlaylistManagerReceiver handles.
        // A max age of 0 is passed while restoring the dialog state.
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252397.PlaylistManager.action.LOAD", null, Radio252397.this, Radio252397_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252397_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Show the track info dialog
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // Clears the in-flight markers first, so onSaveInstanceState no longer saves the item as
        // still loading and a later cancel has no task to cancel.
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            // The dialog work is posted to uiHandler, so it runs on the handler's thread whichever
            // thread invoked the fetch listener.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog throws away the cached progress dialog, so the next showDialog
                    // builds it again and onPrepareDialog starts a new fetch.
                    removeDialog(TRACKINFO_LOADING_DIALOG);
                    String quickInfo;
                    String streamName;
                    // The shared StreamStats.empty() instance is checked by reference. It means
                    // "no stats", so it takes the plain title branch even though it is a
                    // StreamStats.
                    if (info instanceof StreamStats && info != StreamStats.empty()) {
                        StreamStats stats = (StreamStats) info;
                        String lineSeparator = System.getProperty("line.separator");
                        if (stats.getSongTitle().length() > 0) {
                            // With a song title the dialog title gets two line breaks and the
                            // song, for example "Station", a blank line, then "Now Song".
                            streamName = item.title + lineSeparator + lineSeparator + stats.getSongTitle();
                        } else {
                            streamName = item.title;
                        }
                        // Builds five lines from the stats: online or offline (nonzero status
                        // means online), current and unique listeners, peak, maximum and bitrate.
                        quickInfo = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        streamName = item.title;
                        quickInfo = "";
                    }

                    // These fields feed onPrepareDialog and onSaveInstanceState, so the dialog can
                    // be rebuilt after recreation without fetching again.
                    trackInfoTitle = streamName;
                    trackInfoShoutcast = quickInfo;
                    // Artist, album and year come from a file's tags; a stream has none, so
                    // onPrepareDialog hides those rows for it.
                    trackInfoArtist = info != null ? info.artist : "";
                    // A null info, possible in the empty-stats path only if empty() returns null,
                    // gives empty strings, and onPrepareDialog hides empty rows.
                    trackInfoAlbum = info != null ? info.album : "";
                    trackInfoYear = info != null ? info.year : "";
                    trackInfoDescription = item.description;

                    // A newly opened dialog starts at the top. Only a restored dialog keeps the
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The first showDialog for this id creates the view in onCreateDialog. Every
                    // showDialog then runs onPrepareDialog, which fills the rows.
                    showDialog(TRACKINFO_DIALOG);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which code. The cancel
     * listener covers back-button dismissal, which fires neither button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okAndCancelListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Radio252397.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okAndCancelListener)
                .setNegativeButton(android.R.string.cancel, okAndCancelListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playerActive) {
        // Only counts as playing when the caller says the player is active and the service holds
        // this same playlist. Exactly one of play or pause is visible.
        boolean playing = playerActive && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewUrl(String uri) {
        // True only for a non-null uri different from lastBadHtml. A null uri gives false; a null
        // lastBadHtml lets every non-null uri through.
        boolean result = false;
        if (uri != null) {
            if (!uri.equals(lastBadHtml)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Asks the user to grant access to system settings.
     * @param type Ringtone type to set.
     * @param trackIndex Index of the track to set.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        // Stores the pending request, then offers the system write-settings screen for this
        // package. Its result arrives in onActivityResult under WRITE_SETTINGS_RESULT, which
        // continues with the storage check.
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener okAndCancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE:
                        // The package uri opens the per-app toggle directly rather than the global
                        // settings list.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                        startActivityForResult(intent, WRITE_SETTINGS_RESULT);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, okAndCancelListener, cancelListener);
    }

    private void showToast(String text) {
        // Null or empty text is ignored. The Toast is created once with an empty text and then
        // retitled for each message.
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
    //endregion

    //region ServiceConnection and managing service, receiver
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder, and the service is taken from its serviceRef.
            // The bound flag is set before syncing, so later checks see the connection.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // Refreshes the title, time and buttons from the service before the playlist is
            // reconciled.
            syncPlaybackState();
            // A service already paused on this playlist resumes the blinking time display.
            if (audioService != null && isServicePlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // Reconciles playlists. A service with no or an empty playlist is handed this one; a
            // service on the same playlist has its instance adopted here, so both share one
            // current index; a service on a different playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)){ // set the service playlist
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play runs here when the bind completes after the playlist exists. An
                // explicit track from the intent wins over needsAutoPlay, and both are consumed
                // once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                } else if (needsAutoPlay) {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Keeps the cache service and marks it bound. The preload of the shared cache file has
            // to come before switching to this screen's own cache file.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.preload("audio_cache.dat");
            audioCacheService.switchTo("Radio252397_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Drops the cache link and currentCacheItem, so later cache actions fall back to
            // intents.
            cacheBound = false;
            currentCacheItem = null;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist in the service are ignored, so this screen's
            // controls never reflect someone else's list.
            if (!isServicePlayingPlaylist()) {
                return; // this is not a playlist, so don't do anything
            }
            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for an unknown name, and
                // NullPointerException when the STATE extra is absent.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Stopped resets the seek bar and time to 0:00 and shows play. It stops the
                    // blink and forces the time visible, since a blink tick could have left it
                    // invisible.
                    case Stopped:

                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Blanks the title on stop unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button before
                    // audio starts, and resets position to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // Playing resyncs title and time, and restarts the once-a-second progress
                        // polling via syncPlaybackState.
                        syncPlaybackState();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused shows play and starts blinking the time display.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows, so each row's playing state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar when it has been looked up, and always update
                // the time text with the formatted position.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track. A non-empty text is blanked while the
                // service is stopped and the title is something other than no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
                // Service errors replace the title with the error message; a missing message
                // changes nothing.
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
     * Handle broadcasts from the playlist manager service
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // PLAYLIST_LOADED adopts the manager's loaded playlist. PLAYLIST_NOT_LOADED falls
            // through to refreshPlaylist, which expands the list from resources.
            if ("com.mivorio.dev542436.app514676.Radio252397.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The loaded list goes to the service only when the service has no playlist or
                // already plays the same one, so a service busy with another list keeps it.
                boolean enableService = false;
                if (audioService != null && audioService.getPlaylist() == null) {
                    enableService = true;
                } else {
                    if (audioService != null && audioService.getPlaylist() != null && audioService.getPlaylist().isSamePlaylist(playlist)) {
                        enableService = true;
                    }
                }
                // A loaded playlist keeps the current list's repeat mode (OFF without one),
                // whatever repeat mode was stored.
                RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
                // The shuffle mode is read before the field is replaced, so the new list inherits
                // the current mode rather than the stored one.
                ShuffleMode shuffleMode = getPlayMode();
                // playlist loaded, get it and update the service and adapter
                Playlist newPlaylist = Radio252397_PlaylistManager.getCurrentPlaylist();
                // have new playlist
                if (newPlaylist != null) {
                    // Replaces the activity's list, reapplies the kept modes, lets
                    // syncServicePlaylist carry over the service's current track, then refreshes
                    // the adapter.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // update the adapter instance with new list.
                    updateAdapter();
                    // The loaded list is saved back at once, with the modes reapplied above.
                    savePlaylist();

                    // enableService is only ever true when audioService was non-null at the top,
                    // so this dereference follows that check.
                    if (enableService) {
                        Radio252397.this.audioService.setPlaylist(playlist);
                        Radio252397.this.audioService.playerType = 3;
                    }
                    // Resyncs controls and blink state to the newly adopted list, just as
                    // onServiceConnected does.
                    syncPlaybackState();
                    if (audioService != null && isServicePlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev542436.app514676.Radio252397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // nothing to load, need to expand list from resources.
                refreshPlaylist();
            } else if ("com.mivorio.dev542436.app514676.Radio252397.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // playlist was expanded, now have the real playlist. Update adapter and service
                boolean enableService = false;
                // PLAYLIST_EXPANDED repeats the adoption steps but skips the save, because
                // refreshPlaylist already asked the manager to save after expanding.
                if (audioService != null && audioService.getPlaylist() == null) {
                    enableService = true;
                } else {
                    if (audioService != null && audioService.getPlaylist() != null && audioService.getPlaylist().isSamePlaylist(playlist)) {
                        enableService = true;
                    }
                }
                RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlayMode();
                Playlist newPlaylist = Radio252397_PlaylistManager.getCurrentPlaylist();
                // have new playlist
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // update the adapter instance with new list.
                    updateAdapter();
                    if (enableService) {
                        Radio252397.this.audioService.setPlaylist(playlist);
                        Radio252397.this.audioService.playerType = 3;
                    }
                }
                // Expansion is over in either case, so the refresh spinner collapses even when no
                // new list came back.
                hideRefreshAction();
            } else if ("com.mivorio.dev542436.app514676.Radio252397.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev542436.app514676.Radio252397.PlaylistManager.broadcast.ERROR".equals(action)) {
                // error on last operation
                String statusString = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                // ERROR_EXPANDING collapses the spinner. Other statuses are ignored, and an
                // unknown status name makes valueOf throw.
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
     * Keeps the current track of the service when the service plays an older version of the new playlist,
     * then hands the new playlist to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Needs both a service and a new list. When the service holds no list, it simply receives
        // the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // Only a service list that is not the activity's list, yet isSamePlaylist with the
                // new one, has its current track carried across. A different playlist returns
                // early and the service keeps its own list.
                if (!serviceList.equals(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // The service list's index is trusted only while its item still matches the
                    // service's current item. Otherwise the new list is searched for that item,
                    // and then for its uri.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        // old track no longer matches the service, find new track and use that
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        // No current item in the service leaves no index to carry across.
                        if (serviceTrack != null) {
                            index = newPlaylist.indexOf(serviceTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // possibly resync the current track index if we found one that matches
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state whenever the service had a list,
                // even when no index was carried across.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    //endregion

    //region PlaylistAdapter delegates
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored before any play
        // request.
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses its group id for the action and its item id for the row position, and
        // onContextItemSelected reads both back. Nothing is added for an invalid position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, so Wi-Fi-only tablets never see it.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    //endregion

	//region Overriden MivorioActivity methods
	@Override
	protected String getActivityTitleForAnalytics() {
		// Title used for analytics, the same string resource as the toolbar title.
		return getString(R.string.Radio252397_activity_title);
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
		// Delegates to the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Returning from the write-settings screen resumes the pending request only when the
		// permission is now granted and both pending values are set; a refusal clears them.
		switch (requestCode) {
			case WRITE_SETTINGS_RESULT:
				// check to see if we have permissions now
				if (canWriteSettings()) {
					// On resume, checkStoragePermissionAndSet may still have to prompt for storage
					// before the sound is finally set.
					if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
						// return from permission request
						checkStoragePermissionAndSet(pendingPermissionType, pendingTrackIndex);
					}
				} else {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		// The superclass always sees the result too, including WRITE_SETTINGS_RESULT.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play hands the whole playlist to the service first, then starts the service's
                // play action with the list's current index, or 0 when there is no list.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, Radio252397.this, audioService.getClass());
                        int index = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        // Pause and stop only send the service's own actions, so they do nothing
                        // before the service connects.
                        Intent intent = new Intent(audioService.getPauseAction(), null, Radio252397.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, Radio252397.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.next:
                    // While the service holds this playlist, next goes through the service.
                    // Otherwise only the local current index advances and the rows are redrawn to
                    // move the highlight.
                    if (isServicePlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.next(AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else

                        {
                            Toast.makeText(Radio252397.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.prev:
                    // Previous follows the same split as next: the service's action for a shared
                    // list, a local index change otherwise.
                    if (isServicePlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Radio252397.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE. Any other mode from
                    // getPlayMode counts as not sequential and turns shuffle off.
                    if (getPlayMode() == ShuffleMode.SEQUENTIAL) {
                        setPlayMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlayMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and a missing
                    // playlist counts as OFF. For example, two taps from OFF give ALL_TRACKS.
                    RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
                    switch (mode) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set by onCreateItemContextMenu. -1 or an unknown
        // group goes to the superclass; a known group returns true.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Setting a sound needs write-settings access before storage. Without it, the user
                // is first sent to the settings screen, and onActivityResult resumes the storage
                // step.
                case 1:
                    if (ringtoneEnabled) {
                        // check for permission to write to settings
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(RINGTONE_PERMISSION_REQUEST, index);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(NOTIFICATION_PERMISSION_REQUEST, index);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(ALARM_PERMISSION_REQUEST, index);
                        } else {
                            requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, index);
                        }
                    }
                    break;
                case 4:
                    // Shares plain text built from the selected row, or shows a toast when the
                    // list or item is missing.
                    if (shareEnabled) {
                        int message;
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String track = buildNowPlayingText(audioItem);
                                // Falls back to a text naming the app when the built track text
                                // comes out empty.
                                if (track.length() == 0) {
                                    track = getString(R.string.listening_to, AppInfo.getAppName(this, appAccentColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, track);
                            } else {
                                message = R.string.error_could_not_get_selected_item;
                                Toast.makeText(Radio252397.this, message, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            message = R.string.error_no_playlist;
                            Toast.makeText(Radio252397.this, message, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(TRACKINFO_LOADING_DIALOG);
                        }
                    }
                    break;
                // Download-and-play builds a PLAY intent for this track and list, wrapped in a
                // PendingIntent that the cache service fires once the download is done.
                case 11:
                    // download and play an uncached audio stream
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent takes a fresh request code from RequestCodes.
                            // PendingIntent.getService with flags 0 would otherwise hand back an
                            // earlier matching intent with its old extras.
                            int requestId = RequestCodes.next();

                            // create play track intent
                            Playlist localPlaylist = playlist;
                            // The title and playlist manager prefix travel in the intent, so the
                            // service can label and locate the track without this activity.
                            String trackTitle = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                            if (localPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", localPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", Radio252397_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", trackTitle);
                            }
                            // service intent that reloads the playlist if necessary
                            Intent loadIntent = Radio252397_PlaylistManager.createLoadIntent(this, "Radio252397_playlist.json");
                            // A second PendingIntent lets the service reload the playlist file, in
                            // case the list is not in memory when the play fires.
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service gets the call directly. Otherwise the same
                                // download, with auto-play and the pending play intent, is
                                // requested by starting AudioCacheService.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(serviceIntent);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // download an audio stream
                    if (playlist != null) {
                        // Plain download applies only to downloadable, non-live items, and it
                        // starts no playback.
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent serviceIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            } else {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service; without it this does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Both of these groups simply play the selected position.
                    playTrack(index);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the service holds this playlist and the
                    // selected row is its current track, so another row's entry cannot pause what
                    // is playing.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        // The cached size is reset to 0 for the row's uri. Playback is stopped
                        // first when that row is the one the service is playing, and the rows
                        // redraw when anything changed.
                        boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        boolean needRefresh = false;
                        if (isSame) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setSize(playlist.getUri(index), 0);
                            }
                            needRefresh = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setSize(playlist.getUri(index), 0);
                                needRefresh = true;
                            }
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        // Deleting the cached copy goes straight to the bound service, or through
                        // a DELETE intent when it is not bound.
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent serviceIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            } else {
                                audioCacheService.delete(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Views are looked up right after this call, so the content layout must already be in
		// place when the superclass returns.
		super.onCreate(savedInstanceState);
        // save the service broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // set the title
        setToolbarTitle(R.string.Radio252397_activity_title);

        // The stub for the music controls is filled with the radio_controls layout. NO_ID keeps
        // the ids inside that layout, so later lookups of play, pause and the rest find them.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID means the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            View dummyView = stub.inflate();
            if (dummyView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // set up the music controls
        if (playButton == null) {
            // Wires the three transport buttons. The next and prev ids handled in onClick are not
            // wired in this method.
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

        // set up the list
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list uses a vertical LinearLayoutManager. That same manager object is what
        // saveListPosition and restoreListPosition use.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The accent colour is fetched once, on the first creation.
        if (appAccentColor == -1) {
            appAccentColor = AppInfo.getAccentColor(this);
        }
        // gather up info to restore
        boolean restoringInstance = false;
        // restoringInstance is true when the info dialog was open or a fetch was pending. It
        // forces a max age of 0 on the playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringInstance = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringInstance = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The last title is put back on screen straight away, before any service connection
            // refreshes it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a rotation does not play the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // create the playlist
        needsAutoPlay = false;
        // When the manager is idle, expandable lists are loaded from the saved file. A fresh start
        // accepts a saved file up to 86400000 ms old, which is 24 hours.
        if (!Radio252397_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio252397_track_types, R.array.Radio252397_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // load the playlist
                loadPlaylist(!showingTrackInfo && !restoringInstance ? 86400000L : 0L);
            } else {
                // no expansion, so load from resources, but don't save it.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // A non-expandable list is built straight from the resource arrays. It starts with
                // repeat OFF and the current shuffle mode, and is not saved.
                builder.name = "Radio252397/radio_playlist_51";
                builder = builder.fromResources(this, R.array.Radio252397_track_files, R.array.Radio252397_track_titles, R.array.Radio252397_track_descriptions, R.array.Radio252397_track_types);
                builder.loadMode = LoadMode.AUTOMATIC;
                builder.shuffleMode = getPlayMode();
                builder.repeatMode = RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                updateAdapter();
            }
        } else {
            // While the manager is already loading, no second request is made. Fresh starts still
            // work out the refresh flag, and the spinner shows if an expansion is under way.
            if (savedInstanceState == null) {
                // determine if needs refresh action
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio252397_track_types, R.array.Radio252397_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio252397_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // set it up for ads
        LinearLayout adParent = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The same ad loading is repeated in onDelayedAdLoad.
        AdManager.loadContentAd(this, adParent);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation is kept only when a default display is returned.
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor read the text colour from the toolbar theme.
        applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch (id) {
            // The loading dialog cancels the running fetch on back. It also removes itself, so the
            // next request gets a new dialog and a new onPrepareDialog.
            case TRACKINFO_LOADING_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only acts while a task exists. A cancel after the task finished leaves
                        // the dialog state to the completion code.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(TRACKINFO_LOADING_DIALOG);
                        }
                    }
                });
                break;
                case TRACKINFO_DIALOG:
                    // The info layout is inflated without a parent and kept in trackInfoView, so
                    // onPrepareDialog and onSaveInstanceState can reach its rows.
                    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    result = builder
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Both OK and cancel clear the flag, so a later save does not
                                    // record the dialog as open.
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
                    break;
                    default:
                result = super.onCreateDialog(id);
                break;
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is on, the share item is always shown as an action with the share icon.
        // Otherwise it is removed from the menu.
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
        if (needRefreshAction) {
            // Keeps the refresh item so the spinner can expand it, and replays a spinner that was
            // requested before the menu existed.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            // Lists that do not need a refresh action lose the item, and the reference is cleared
            // so show and hide do nothing.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        LinearLayout adParent = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adParent);
	}

	@Override
	public void onDestroy() {
        // Cancels any running fetch, then drops the pending item and the service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        ShuffleMode play;
        RepeatMode repeat;
        String message;
        Intent intent;
        // Shuffle items and repeat items with no playlist report false, so the superclass also
        // sees them. Every other known item is consumed.
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                // This item always shows the no_current_track toast.
                message = getString(R.string.no_current_track);
                Toast.makeText(Radio252397.this, message, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt, so updateAdapter can
                // scroll back to it.
                saveListPosition();
                refreshPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String track = "";
                // Share prefers the service's now-playing text, ignoring the no_track placeholder,
                // and adds the uri of a remote item. Without a current service track it falls back
                // to the list's current item, and then to the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            track = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (track.length() > 0) {
                            track += " ";
                        }
                        track += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    track = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (track.length() == 0) {
                    track = getString(R.string.listening_to, AppInfo.getAppName(this, appAccentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, track);
                startActivity(shareIntent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Same stop action as the control button.
                    intent = new Intent(audioService.getStopAction(), null, Radio252397.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.shuffle_mode_on:
                // The mode changes silently, with a null message, and the item is still passed on
                // to the superclass.
                play = ShuffleMode.SHUFFLE;
                setPlayMode(play, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                play = ShuffleMode.SEQUENTIAL;
                setPlayMode(play, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat items need a playlist. Without one they change nothing and go to the
                // superclass.
                if (playlist != null) {
                    repeat = RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeat = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeat = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
                break;
        }
        // fall back to super if nothing handled.
        return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
	    super.onPause();
        // save listIndex
        saveListPosition();
        // The list position is saved on every pause, and the retained flag is cleared.
        retainingInstance = false;
    }

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACKINFO_DIALOG:
                // Each row is a heading, a divider line and a text. A row is shown only when its
                // field is non-empty, so streams without tags show no artist, album or year rows.
                if (showingTrackInfo && trackInfoView != null) {
                    // update for title
                    TextView trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoTextView != null) {
                        String track = trackInfoTitle;
                        // An empty title is replaced by the track_has_no_title text rather than
                        // leaving the row blank.
                        if (track == null || track.length() == 0) {

                            track = getString(R.string.track_has_no_title);
                        }
                        trackInfoTextView.setText(track);
                    }
                    // update for artist
                    View trackInfoArtistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View trackInfoArtistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (trackInfoArtistHeadingView != null) {
                            trackInfoArtistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoArtistLineView != null) {
                            trackInfoArtistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoArtistHeadingView != null) {
                            trackInfoArtistHeadingView.setVisibility(View.GONE);
                        }
                        if (trackInfoArtistLineView != null) {
                            trackInfoArtistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    // update for album
                    View trackInfoAlbumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View trackInfoAlbumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (trackInfoAlbumHeadingView != null) {
                            trackInfoAlbumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoAlbumLineView != null) {
                            trackInfoAlbumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoAlbumHeadingView != null) {
                            trackInfoAlbumHeadingView.setVisibility(View.GONE);
                        }
                        if (trackInfoAlbumLineView != null) {
                            trackInfoAlbumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    // update for year
                    View trackInfoYearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View trackInfoYearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (trackInfoYearHeadingView != null) {
                            trackInfoYearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoYearLineView != null) {
                            trackInfoYearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoYearHeadingView != null) {
                            trackInfoYearHeadingView.setVisibility(View.GONE);
                        }
                        if (trackInfoYearLineView != null) {
                            trackInfoYearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    // update for shoutcast
                    View trackInfoShoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View trackInfoShoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (trackInfoShoutcastHeadingView != null) {
                            trackInfoShoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoShoutcastLineView != null) {
                            trackInfoShoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoShoutcastHeadingView != null) {
                            trackInfoShoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (trackInfoShoutcastLineView != null) {
                            trackInfoShoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    // update for description
                    View trackInfoDescriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View trackInfoDescriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (trackInfoDescriptionHeadingView != null) {
                            trackInfoDescriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDescriptionLineView != null) {
                            trackInfoDescriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // set scroll position to last position once the view is laid out
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted because the dialog is not laid out yet, and
                            // scrolling before layout would be lost. The saved offset applies only
                            // when a description exists.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (trackInfoDescriptionHeadingView != null) {
                            trackInfoDescriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (trackInfoDescriptionLineView != null) {
                            trackInfoDescriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
                        case TRACKINFO_LOADING_DIALOG: {
                        // A snapshot of the pending item is taken, so the callbacks below use it
                        // even if the field is later cleared.
                        final AudioItem pendingItem = trackInfoItem;
                        if (pendingItem != null) {
                            // Live items fetch stream stats only when isNewUrl allows it.
                            // Otherwise the dialog opens at once with empty stats.
                            if (pendingItem.type.isLiveStream()) {
                                // Live streams fetch stats only for a uri that has not failed
                                // before. A uri held in lastBadHtml opens the dialog at once with
                                // empty stats.
                                if (isNewUrl(pendingItem.uri)) {
                                    trackInfoItem = pendingItem;
                                    StreamInfoTask2.DownloadListener2 listener = new StreamInfoTask2.DownloadListener2() {
                                        // Stats arrive through showTrackInfo, which builds the
                                        // listener and status lines.
                                        @Override
                                        public void onStreamStats(StreamStats stats) {
                                            showTrackInfo(pendingItem, stats);
                                        }

                                        @Override
                                        public void onError(String uri, int code) {
                                            // ERROR_IO and ERROR_PARSE keep the URL in lastBadHtml.
                                            if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE) {
                                                // The failing uri is kept so isNewUrl skips it next
                                                // time. Other error codes leave lastBadHtml
                                                // unchanged.
                                                lastBadHtml = uri;
                                            }
                                            // Every failure clears the task and item, then removes
                                            // the progress dialog and shows the same
                                            // could_not_get_track_info toast.
                                            trackInfoTask = null;
                                            trackInfoItem = null;
                                            if (uiHandler != null) {
                                                uiHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        removeDialog(TRACKINFO_LOADING_DIALOG);
                                                        String message = getString(R.string.could_not_get_track_info);
                                                        Toast.makeText(Radio252397.this, message, Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            }
                                        }
                                    };
                                    StreamInfoTask2 streamInfoTask2 = new StreamInfoTask2(listener);
                                    trackInfoTask = streamInfoTask2;
                                    streamInfoTask2.execute(pendingItem.uri);
                                } else {
                                    showTrackInfo(pendingItem, StreamStats.empty());
                                }
                            } else {
                                // get and display the track info
                                trackInfoItem = pendingItem;
                                // Files and assets use a TrackInfoListener. A null info result
                                // counts as a failure.
                                TrackInfoListener infoListener = new TrackInfoListener() {
                                    @Override
                                    public void onTrackInfo(TrackInfo info) {
                                        if (info != null) {
                                            showTrackInfo(pendingItem, info);
                                            return;
                                        }
                                        trackInfoTask = null;
                                        trackInfoItem = null;
                                        if (uiHandler != null) {
                                            uiHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(TRACKINFO_LOADING_DIALOG);
                                                    String message = getString(R.string.could_not_get_track_info);
                                                    Toast.makeText(Radio252397.this, message, Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    }
                                };
                                // Asset tracks are opened as file descriptors, with the playlist
                                // folder prefixed when set. For example, folder "music" and uri
                                // "a.mp3" open "music/a.mp3".
                                if (pendingItem.isAsset()) {
                                    AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                                    trackInfoTask = assetInfoTask;
                                    try {
                                        String uri = pendingItem.uri;
                                        // look to see if the track is in the sub-folder
                                        String realUri = playlist != null ? playlist.folder : null;
                                        if (realUri != null && !"".equals(realUri)) {
                                            uri = realUri + "/" + uri;
                                        }
                                        AssetFileDescriptor afd = getAssets().openFd(uri);
                                        assetInfoTask.execute(afd);
                                    } catch (IOException ex) {
                                        // A missing asset fails at once and takes the same cleanup
                                        // and toast path.
                                        ex.printStackTrace();
                                        trackInfoTask = null;
                                        trackInfoItem = null;
                                        if (uiHandler != null) {
                                            uiHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(TRACKINFO_LOADING_DIALOG);
                                                    String message = getString(R.string.could_not_get_track_info);
                                                    Toast.makeText(Radio252397.this, message, Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    }
                                } else {
                                    // Anything else is read from its uri by a StreamInfoTask.
                                    StreamInfoTask streamInfoTask = new StreamInfoTask(infoListener);
                                    trackInfoTask = streamInfoTask;
                                    streamInfoTask.execute(pendingItem.uri);
                                }
                            }
                        } else {
                            // With no pending item there is nothing to fetch, so the dialog is
                            // removed and the failure toast is shown.
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(TRACKINFO_LOADING_DIALOG);
                                        String message = getString(R.string.could_not_get_track_info);
                                        Toast.makeText(Radio252397.this, message, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                        break;
                        }

                    }
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Runs after the permission callback
	 * @param requestCode One of the permission request codes from the main screen
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_PERMISSION_REQUEST:
			case NOTIFICATION_PERMISSION_REQUEST:
			case ALARM_PERMISSION_REQUEST:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// A grant maps the request code back to a RingtoneManager type and sets the
					// sound for the pending track. An empty result array, as on a cancelled
					// request, sets nothing.
					int which;
					switch (requestCode) {
						case RINGTONE_PERMISSION_REQUEST:
						default:
                            which = RingtoneManager.TYPE_RINGTONE;
							break;
						case NOTIFICATION_PERMISSION_REQUEST:
                            which = RingtoneManager.TYPE_NOTIFICATION;
							break;
						case ALARM_PERMISSION_REQUEST:
                            which = RingtoneManager.TYPE_ALARM;
							break;
					}
                    startSetRingtone(pendingTrackIndex, which);
				}
				break;

			default:
				// handle other requests
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			// Codes other than the three ringtone codes go to the superclass.
			break;
		}
        // Pending state is cleared after every result, granted or not.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
	}

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react on restart. EXPANDED re-runs expansion, and SAVED reloads
        // the saved file with a max age of 86400000 ms.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio252397_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // we are showing a saved list, restart download of the new one.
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
	//endregion

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
        // The item is saved only while a fetch is pending, and onCreate treats its presence as a
        // restore.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, so a restored dialog reopens at the
        // same place.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoTextView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoTextView != null) {
                trackInfoScrollY = trackInfoTextView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
        // The player type preference is re-read each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);
        // bind to the service
        {
            // Binds once per start. bindRequested stays set until onStop unbinds, so repeated
            // calls do not queue extra binds.
            if (!serviceBound && !bindRequested) {
                bindRequested = true;
                Intent serviceIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);
                serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }

            // initialize receivers
            if (audioServiceReceiver == null) {
                // create filter
                IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
                // Listens for the service's state, now-playing text, position, track and error
                // broadcasts. They arrive through LocalBroadcastManager, so only in-process
                // senders reach the receiver.
                audioServiceFilter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
                audioServiceFilter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
                audioServiceFilter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
                audioServiceFilter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
                audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
                audioServiceReceiver = new AudioServiceReceiver();

                if (audioServiceReceiver != null) {
                    // register the receiver
                    localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
                }
            }
            if (setRingtoneReceiver == null) {
                // create filter
                IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
                // Receivers are created and registered only when their field is null, and onStop
                // nulls them after unregistering, which pairs each registration with one
                // unregistration.
                ringtoneFilter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
                ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
                setRingtoneReceiver = new SetRingtoneReceiver();
                if (setRingtoneReceiver != null) {
                    // register the receiver
                    localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
                }
            }
            if (playlistManagerReceiver == null) {
                // create filter
                IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252397.PlaylistManager.broadcast.PLAYLIST_LOADED");
                // Covers every outcome the playlist manager can broadcast to this screen.
                playlistManagerFilter.addAction("com.mivorio.dev542436.app514676.Radio252397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                playlistManagerFilter.addAction("com.mivorio.dev542436.app514676.Radio252397.PlaylistManager.broadcast.PLAYLIST_SAVED");
                playlistManagerFilter.addAction("com.mivorio.dev542436.app514676.Radio252397.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                playlistManagerFilter.addAction("com.mivorio.dev542436.app514676.Radio252397.PlaylistManager.broadcast.ERROR");
                playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
                playlistManagerReceiver = new PlaylistManagerReceiver();
                if (playlistManagerReceiver != null) {
                    // register the receiver
                    localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
                }
            }

            // Brings the controls up to date at once when the service is already connected.
            syncPlaybackState();
        }
		}

	@Override
	public void onStop() {
		super.onStop();
        // Expandable lists are saved when the screen is hidden, unless the manager is already in
        // the middle of a save.
        if (playlistExpandable && ! Radio252397_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // Unbinds only when bound, and clears both flags, so the next onStart binds again.
        if (serviceBound) {
            Radio252397.this.unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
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
        // Stops the posted progress polling on the time view, and drops the cached title and seek
        // bar views so they are looked up again.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
	}

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // -1 means no toolbar colour was found. The text colour is applied either way.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
	protected void onUserLeaveHint() {
	}

    @Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    /**
     * Sets shuffle on the local list and the service's list, persists it under "PLAYLIST_MODE"
     * with a synchronous commit, and shows the message if one is given.
     */
    private void setPlayMode(ShuffleMode shuffle, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
        }
        Playlist localPlaylist = null;
        if (audioService != null) {
            localPlaylist = audioService.getPlaylist();
        }
        if (localPlaylist != null) {
            localPlaylist.shuffleMode = shuffle;
        }
        // save the play mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(RepeatMode repeat, String message) {
        // set the repeat mode here.
        if (audioService != null) {
            // Repeat mode goes to the service before the local list, and is persisted under
            // "REPEAT_MODE".
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Determine if the audio service is bound and playing the playlist.
     */
    private boolean isServicePlayingPlaylist() {
        // Returns true whenever the service holds the same playlist, whether or not it is actually
        // playing. With no service or no playlist the answer is false.
        boolean playing = false;
        if (audioService != null && playlist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(audioPlaylist)) {
                playing = true;
            }
        }
        return playing;
    }

    /**
     * Check to see if can write settings.
     */
    private boolean canWriteSettings() {
        // check for permission to write settings
        boolean canWrite = true;
        // Before Android M, writing system settings needs no runtime grant, so the answer is
        // always true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Return true if the device has phone capabilities
     */
    private boolean isPhoneCapable() {
        // test for android tablet with wifi only, no phone capabilities
        boolean isPhone = true;
        // Only a telephony manager reporting PHONE_TYPE_NONE counts as no phone. A null manager is
        // treated as phone-capable.
        TelephonyManager telephonyManager =
                ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            isPhone = true;
        } else {
            // Device does not have a radio
            isPhone = false;
        }
        return isPhone;
    }

    /**
     * Checks if external storage is mounted
     * @return true if external storage is mounted, false otherwise.
     */
    private static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state counts as writable; read-only or removed storage gives
        // false.
        boolean mediaWriteable = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mediaWriteable = true;
        }
        else {
            mediaWriteable = false;
        }
        return mediaWriteable;
    }

    private void refreshPlaylist() {
        // Expansion starts by setting a playlist on the manager that has only the name, modes and
        // owner. The EXPAND intent then carries the resource array ids and asks the manager to
        // save once done.
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252397.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio252397_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio252397/radio_playlist_51";
        builder.loadMode = LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlayMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio252397_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252397_track_files);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252397_track_titles);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252397_track_descriptions);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252397_track_types);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252397_playlist.json");

        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true); // save it
        startService(intent);
            // The spinner shows now, or is deferred until the menu exists.
            showRefreshAction();
    }
    /**
     * Update playlist with new content
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            // recycler view is not available, can't update.
            return;
        }
        // The adapter is created on the first call and reused after that, with only its playlist
        // swapped, so scroll and row state are kept.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252397);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the saved position after every list swap.
        restoreListPosition();

        // service is already connected so we have to auto-play here
        if (playlist != null && audioService != null) {
            // Auto-play here covers a service that connected before the list was ready. It plays
            // only when the service is stopped, or paused on another list, and the request is
            // consumed either way.
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                needsAutoPlay = false;
            } else if (needsAutoPlay) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
                needsAutoPlay = false;
            }
        }
    }

    /**
     * Get shared preferences on this activity
     * @return Shared preferences handle or null if not available.
     */
    private SharedPreferences getPrefs() {
        // Mode settings live in a named preferences file. The list position uses the activity's
        // own getPreferences file instead.
        return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Return the current play mode.
     * @return ShuffleMode
     */
    private ShuffleMode getPlayMode() {
        // Shuffle mode comes from the local playlist first, then from the service, then defaults
        // to SEQUENTIAL.
        ShuffleMode play = null;
        if (play == null) {
            if (playlist != null) {
                play = playlist.shuffleMode;
            } else if (audioService != null) {
                play = audioService.getShuffleMode();
            } else {
                play = ShuffleMode.SEQUENTIAL;
            }

        }
        return play;
    }

    /**
     * Gets the list position preference for this playlist and restores it.
     */
    private void restoreListPosition() {
        // Scrolls to the stored first visible row, or to row 0 when nothing was stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Save list position to preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Saves the first completely visible row, or 0 when none is. With a playlist it also
            // saves the player state name and the current track.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences editPrefs = getPreferences(MODE_PRIVATE);
            if (editPrefs != null) {
                SharedPreferences.Editor prefsEditor = editPrefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Sets the track title text and remembers it as the status text.
     * @param status Text to display
     */
    private void setTrackTitle(String status) {
        // Remembers the text for saving even when the title view cannot be found.
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Displays the track time position in the header view.
     * @param timeText Text displayed as a string
     */
    private void setTimeText(String timeText) {
        // The time view is looked up lazily and cached for the blink timer and progress polling.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private String getRingtoneTypeName(int which) {
        int typeId;
        // Maps the three RingtoneManager types to display names. Any other value throws
        // IllegalArgumentException, and every caller passes only these three.
        switch (which) {

            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + which);

        }
        return getString(typeId);
    }
    /**
     * Starts the service that sets the track at the index as ringtone, notification or alarm sound.
     * If external storage is not mounted, the service is not started and a toast is displayed indicating the failure.
     * @param index List index of the track to set.
     */
    private void startSetRingtone(int index, int type) {
        // The checks run in order: mounted storage, a playlist, a valid item, not a live stream,
        // and not a ringtone on a device without phone. Each failure shows a toast instead of
        // starting the service.
        boolean storageMounted = isExternalStorageMounted();
        if (storageMounted) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message =
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)
                                );
                        Toast.makeText(Radio252397.this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(Radio252397.this, message, Toast.LENGTH_LONG).show();
                        } else {
                            // SetRingtoneService gets the item, the playlist folder and the type.
                            // Its answer comes back as RINGTONE_SET or ERROR broadcasts.
                            Intent intent = new Intent(Radio252397.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(Radio252397.this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(Radio252397.this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(Radio252397.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Plays the selected track index in the playlist.
     */
    private void playTrack(int index) {
        // The current index is set first, so the adapter highlights the new row. The item is then
        // taken from the adapter, and nothing plays unless the adapter has it and the service
        // reference exists.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null) {
            trackItem = (AudioItem)adapter.getItem(index);
        }
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio252397.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next syncPlaybackState pull the new
            // now-playing text.
            trackTitleView = null;
            // When not bound, the play intent doubles as the bind intent, and the connection
            // callback then syncs the controls.
            if (!serviceBound) {
                // bind it first, in which case the play will occur upon bind
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackState();
            }
        }
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Polls the service position. -1 shows 0:00, and while playing the runnable re-posts
            // itself every 1000 ms on the seek bar, or on the time view when there is no seek bar.
            if (audioService != null) {

                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // repeat every second while playing
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else{
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // repeat every second while playing
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }

            }
        }
    };
    /**
     * Set the playback state for the current track, or reset it if no current track.
     */
    private void syncPlaybackState() {
        // Only a service holding this playlist updates the controls. A service with no current
        // track shows 0:00.
        if (audioService != null && isServicePlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                {
                    // The title is pulled from the service only when no title view is cached, as
                    // after onStop or playTrack.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        positionText = TimeFormatter.format(position);
                    } else {
                        positionText = "0:00";
                    }
                    setTimeText(positionText);
                    // Removing before posting keeps one polling callback queued, however often
                    // this is called.
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            timeCurrentView.removeCallbacks(progressRunnable);
                            timeCurrentView.postDelayed(progressRunnable, 1000);
                        }
                    }
                }
            } else {
                setTimeText("0:00");
            }
            // The buttons follow the service's actual playing state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private static String buildEventName() {
        // Builds the analytics event name by lower-casing the activity type: "Radio" becomes
        // "radio_event".
        String eventName = "Radio";
        if (eventName != null) {
            eventName = eventName.toLowerCase() + "_event";
        }
        return eventName;
    }

    private void showRefreshAction() {
        // Expands the refresh item's action view as a spinner, or records the request for
        // onCreateOptionsMenu when the item is not known yet.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        // Collapses the spinner, and clears any deferred request so a later menu creation does not
        // show it again.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void savePlaylist() {
        // The playlist is handed over through the static setter before the SAVE intent starts, so
        // the manager has the list when the intent runs.
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252397.PlaylistManager.action.SAVE", null, Radio252397.this, Radio252397_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252397_playlist.json");
        Radio252397_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Apply theme color on the music controls
     * @param textColor color to use, or -1 to take it from the toolbar theme
     */
    private void applyThemeColor(int textColor) {
        // -1 takes the text colour from the toolbar theme when one is set. Any other value is used
        // as given.
        if (textColor == -1) {
            // get theme color if available
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            themeColor = textColor;
        }
        // need accent color for highlights
        themeAccent = themeColor;
        // The accent is derived from the theme, with the text colour as fallback. Play, pause and
        // stop are tinted with SRC_IN, and the title and time texts are coloured.
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            themeAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), themeColor);
        }

        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView)this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView)this.findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * A background pass that reconciles each playlist item's cache entry with the files on disk
     * and the service's playback. It returns true when the rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, since doInBackground reads the playlist and services through
         * it.
         */
        Radio252397 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object... params) {
            boolean syncView = false;
            // Nothing happens without both a playlist and a bound cache service. The service
            // branch also syncs playback states, and the other branch checks files only.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {

                    // isPlaying means the service holds this playlist. Its current item is
                    // compared with each row, and an empty item matches nothing otherwise.
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem serviceItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        // Compares each row with the service's current item, so only that row's
                        // cache state follows the player below.
                        boolean isItemPlaying = audioItem.isSameAs(serviceItem);
                        if (activity.audioCacheService.hasEntry(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                // make sure the cached file exists
                                boolean isCached = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                // An entry flagged as cached loses the flag when caching is off or
                                // its file is gone.
                                if (!isCached) {
                                    activity.audioCacheService.setFlag(uri, false);
                                    syncView = true;
                                }
                            } else {
                                // A DOWNLOADED entry not yet flagged becomes flagged when its file
                                // exists, and is reset to NONE when it does not.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!isCached) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setFlag(uri, true);
                                    }
                                    syncView = true;
                                }
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries start downloading when auto-download is on and the
                            // item is downloadable and not live.
                            if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING state left on a row the service is no
                                // longer playing is set to STOPPED.
                                if (!isPlaying || !isItemPlaying) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    syncView = true;
                                }
                            }
                        }
                        // sync with the current audio service state if playing this one
                        if (isPlaying && isItemPlaying) {
                            // The row the service is playing takes STREAMING or PLAYING, or PAUSED
                            // when paused.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                syncView = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                syncView = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run, and no playback states
                    // change.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        if (activity.audioCacheService.hasEntry(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                // make sure the cached file exists
                                boolean isCached = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                if (!isCached) {
                                    activity.audioCacheService.setFlag(uri, false);
                                    syncView = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!isCached) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setFlag(uri, true);
                                    }
                                    syncView = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return syncView;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Redraws the rows only when something changed and the task was not cancelled.
            Boolean syncView = (Boolean)result;
            if (!isCancelled() && syncView && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each tick flips the time text between visible and invisible. Paused states start it, and the
     * other states stop it and force the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
}
