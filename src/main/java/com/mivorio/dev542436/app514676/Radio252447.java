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
 * Implements the click listener for the play, pause, stop, prev, next, shuffle and repeat
 * controls, and the adapter's row click and row context-menu callbacks, so PlaylistAdapter reports
 * both row taps and long presses back to this activity.
 */
public class Radio252447 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog;
     * DIALOG_WAITING_FOR_INFO is shown first and, when the info lookup reports back, it is removed
     * and DIALOG_TRACK_INFO is shown in its place.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAITING_FOR_INFO = 3;

    /**
     * Context menu group ids: onCreateItemContextMenu puts the action in the group id and the
     * track index in the item id, and onContextItemSelected switches on the group. These values
     * must stay distinct from one another and from the numeric groups 11 to 19 that
     * onContextItemSelected also matches.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_TRACK_INFO = 6;

    /**
     * Request codes for the storage permission request; each one tells onRequestPermissionsResult
     * which RingtoneManager type to set once the grant arrives, and the same value is kept in
     * pendingRequestCode across the write-settings screen.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, kept apart from the REQUEST_SET_* values
     * so onActivityResult can tell that result from any other.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static MivorioActivity.ParentChecker reachabilityHelper = new MivorioActivity.ParentChecker();

    private int toolbarColor;
    /**
     * Overwritten in onStart from PodcastPreferences; STREAM is only the value held before the
     * first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created in onCreate; several handlers call getAdapter on it directly, so they rely on
     * onCreate having run first.
     */
    protected RecyclerView recyclerView;
    /**
     * Cached view lookup; playTrack and onStop set it to null so that updatePlaybackUi, which only
     * writes the title while this is null, fetches a fresh now-playing text from the service.
     */
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Local broadcast channel used to register the three receivers in onStart and unregister them
     * in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set from the binder in playerConnection and cleared in onDestroy; null whenever the player
     * service has not been bound, so each use checks it first.
     */
    private AudioService audioService;
    /**
     * Set in cacheConnection; while it is null, the cache actions in onContextItemSelected fall
     * back to starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private TrackInfoLoader cacheListener;
    private CacheSyncTask cacheSyncTask;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo, and it is passed to
     * AppInfo.getAppName when building the fallback share text.
     */
    int accentColor = -1;
    /**
     * -1 in pendingRequestCode or pendingTrackIndex means no sound-setting request is in
     * progress.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index remembered across the write-settings screen and the permission dialog, so the
     * sound is set on the row that was long-pressed when control comes back to this activity.
     */
    private int pendingTrackIndex = -1;
    /**
     * One Toast reused by showToast, so a new message replaces the visible text instead of queuing
     * another toast behind it.
     */
    private Toast toast = null;
    /**
     * Colours for the control area, replaced in applyThemeColor; the starting value stays in place
     * if the theme lookup fails.
     */
    private int textColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * serviceBound turns true in onServiceConnected; serviceStarting marks a bind already in
     * flight so onStart does not bind twice before the connection arrives. Both are reset in
     * onStop after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean cacheBound;
    /**
     * Gate both the context menu entries and their handlers; the ringtone, notification and alarm
     * entries stay hidden and inert while these are false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Flipped on each blink tick so the elapsed time alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Last text passed to setTrackTitle; saved in onSaveInstanceState and compared with the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Created with the activity on the main thread and used to move task results onto the UI
     * thread before dialogs are touched.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private View trackInfoView;
    /**
     * Contents of the track info dialog, set before showDialog(DIALOG_TRACK_INFO) and read by
     * onPrepareDialog; they are saved and restored with the instance state so the dialog can be
     * rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog is meant to be open; cleared by its OK button or by
     * cancelling it, and read by onPrepareDialog and onSaveInstanceState.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched and the task fetching it; both are cleared when the task
     * reports back, when the waiting dialog is cancelled, and in onDestroy.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Uri of the last stream whose stats lookup failed with an I/O or parse error; declared
     * volatile and written from the StreamInfoTask2 error callback, then read by isNewUrl.
     */
    volatile String lastBadUrl;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when none; consumed by
     * refreshPlaylistView or playerConnection, whichever first sees both a playlist and a bound
     * service.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * Whether the playlist goes through the manager's load and expand cycle rather than being
     * built straight from resources; it drives loading in onCreate, reloading in onRestart and
     * saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, present only when refreshNeeded is true; null until
     * onCreateOptionsMenu runs and after the item is removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * progressWhenReady remembers a refresh animation requested before the menu existed;
     * refreshNeeded decides whether the refresh item is kept in the menu. Both are saved with the
     * instance state.
     */
    private boolean progressWhenReady;
    private boolean refreshNeeded;
    /**
     * The list shown on screen. It may be the very object the service plays, since
     * playerConnection adopts the service's copy when both hold the same playlist.
     */
    private Playlist playlist;

    /**
     * Builds "Radio" followed by "_event" and lower-cases the result, giving "radio_event".
     */
    private static String getEventName() {
        StringBuilder eventName = new StringBuilder();
        eventName.append("Radio");
        eventName.append("_event");
        return eventName.toString().toLowerCase();
    }

    /**
     * Builds share text for one item, wrapped in the listening_to string. With a title, the
     * normalised title is used and, for remote items, followed by a space and the uri; with no
     * title the uri alone; with neither, an empty argument. Example: title "News", artist "Ann",
     * remote uri "live/a" gives "News (Ann) live/a" inside the format.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String trackTitle = normalizeTrackTitle(audioItem);
                if (audioItem.isRemote()) {
                    result = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + audioItem.uri;
                } else {
                    result = trackTitle;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    result = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Appends artist, album and year in that order, comma-separated inside parentheses and
     * skipping empty ones; with none of them the title stands alone. Example: title "Song", no
     * artist, album "Live", year "1999" gives "Song (Live, 1999)". A null or empty title yields an
     * empty string even when the other fields are set.
     */
    private String normalizeTrackTitle(AudioItem audioItem) {
        StringBuilder result = new StringBuilder();
        String title = audioItem.title;
        if (title != null && title.length() > 0) {
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;

            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            boolean hasInfo = hasArtist  || hasAlbum  || hasYear;

            result.append(title);

            if (hasInfo) {
                result.append(" (");
                if (hasArtist) {
                    result.append(artist);
                    if (hasAlbum) {
                        result.append(", ").append(album);
                    }
                    if (hasYear) {
                        result.append(", ").append(year);
                    }
                } else {
                    if (hasAlbum) {
                        result.append(album);
                        if (hasYear) {
                            result.append(", ").append(year);
                        }
                    } else {
                        if (hasYear) {
                            result.append(year);
                        }
                    }
                }
                result.append(")");
            }
        }

        return result.toString();
    }

    @Override
    protected void onToolbarSwatchReady(int startColor, int endColor) {
        // -1 means the swatch has no start colour, so the control area keeps its background; the
        // end colour is still passed on, where -1 makes applyThemeColor take colours from the
        // toolbar theme.
        if (startColor != -1) {
            toolbarColor = startColor;
            LinearLayout controlArea = (LinearLayout) findViewById(R.id.music_controls);
            if (controlArea != null) {
                controlArea.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(endColor);
    }

    /**
     * Second step of setting a sound: makes sure WRITE_EXTERNAL_STORAGE is granted, then calls
     * setRingtone. requestType is one of REQUEST_SET_* and doubles as the permission request code.
     * trackIndex is the playlist item index passed to setRingtone.
     */
    private void checkPermissionThenSet(int requestType, int trackIndex) {
        pendingRequestCode = requestType;
        pendingTrackIndex = trackIndex;

        // Granted: the sound is set right away and the pending pair cleared. Not granted: the pair
        // stays set so onRequestPermissionsResult, which receives requestType as its request code,
        // can finish the job after the user answers.
        int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why the permission is needed before asking for it.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // The positive button asks the system using pendingRequestCode,
                                // which still equals requestType at this point; the negative
                                // button or any other id clears the pending request so a later
                                // result is not acted on.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio252447.this,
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
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }

        } else {
            // Permission has already been granted
            switch (requestType) {
                case REQUEST_SET_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The pair is cleared in the granted path as well, because no permission callback will
            // follow.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON file, passing maxAgeMillis as an
     * extra: DAY_IN_MILLIS or 0 from onCreate, 24*60*60*1000 = 86,400,000 from onRestart. The
     * outcome arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver call
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadService = new Intent("com.mivorio.dev542436.app514676.Radio252447.PlaylistManager.action.LOAD", null, this, Radio252447_PlaylistManager.class);
        loadService.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252447_playlist.json");
        loadService.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadService);
    }

    /**
     * Fills the dialog fields for a live stream and shows the track info dialog. It is called from
     * task callbacks, so the UI work is posted to uiHandler; the pending task and item are cleared
     * first so a cancel of the waiting dialog no longer finds a task. Null stats, or the
     * StreamStats.empty() instance, give just the item title and no details.
     */
    private void showTrackInfo(final AudioItem item, final StreamStats stats) {
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_WAITING_FOR_INFO);

                    final String trackDetails;
                    if (stats == null || stats == StreamStats.empty()) {
                        trackInfoTitle = item.title;
                        trackDetails = "";
                    } else {
                        String eol = System.getProperty("line.separator");
                        // The stream's current song, if any, goes under the item title after a
                        // blank line. The details block lists status, current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + stats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String status = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, stats.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, stats.maxListeners);
                        String bitRate = getString(R.string.metadata_bitrate, stats.bitrate);

                        trackDetails = status + eol
                                + currentListeners + eol
                                + peakListeners + eol
                                + maxListeners + eol
                                + bitRate;
                    }

                    trackInfoShoutcast = trackDetails;
                    // Live streams carry no tag data here, so artist, album and year are blanked
                    // to hide those sections, and the dialog's scroll offset restarts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one listener that switches on the button id; the cancel listener covers
     * back presses and outside touches, so callers can clear their pending request on every way
     * the dialog closes.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A playing state only counts when this screen's playlist is the one the service plays;
     * otherwise the play button is shown. Play and pause are toggled as a pair, so exactly one of
     * them is visible when both exist in the layout.
     */
    private void updatePlayControls(boolean playing) {
        if (playing) {
            playing = isPlayingThisPlaylist();
        }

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

    /**
     * True only with a bound cache service, a non-empty uri and an existing file at the path the
     * service computes for that uri; the check touches the file system, and CacheSyncTask calls it
     * from doInBackground.
     */
    private boolean isCached(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getCachePath(uri)).exists();
    }

    /**
     * False for null and for the uri that last failed, so onPrepareDialog skips a new stats
     * request for a stream that just failed and shows empty stats instead; a different uri may be
     * queried again.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);//Allow retry only if the previous url was different.
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * First step when the app may not write system settings: records the request, then after
     * confirmation opens the system screen for this package under REQUEST_WRITE_SETTINGS.
     * onActivityResult resumes with checkPermissionThenSet only if access was granted there and
     * the pending pair is still set.
     */
    private void requestWriteSettings(int requestType, int trackIndex) {
        pendingRequestCode = requestType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeIntent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                                startActivityForResult(writeIntent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist. When the service holds no
        // playlist yet, the new one is handed over directly, with no index or state sync.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service holds the playlist this screen had (by equals), the index is left
                // alone and only the player state is copied. If it holds a list that is not the
                // same playlist, the method returns without replacing it.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's current index is preferred, but when it is -1 or no
                    // longer points at the item the service is playing, the playing item is looked
                    // up in the new list, first as an item and then by uri. Example: service
                    // playing the item with uri "b", new list [a, b, c] gives index 1. An invalid
                    // result leaves the new list's own index unchanged.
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
                // Copies the service's state so savePlaybackState writes the real player state for
                // this list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored; a toast already on screen has its text replaced rather
     * than stacking a second one.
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

    private static boolean hasTimeDisplay() {
        return true;
    }

    /**
     * color -1 takes the text colour from the toolbar theme; if that theme attribute resolves to
     * 0, the previous textColor is kept. The secondary colour starts equal to the text colour and
     * becomes the theme's accent when the theme resolves. The play, pause and stop icons are
     * tinted with SRC_IN, which keeps their shape and replaces their colour.
     */
    private void applyThemeColor(int color) {
        int secondaryContrast;
        if (color == -1) {
            int safeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (safeRes != 0) {
                secondaryContrast = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, safeRes));
                textColor = secondaryContrast;
            }
        } else {
            secondaryContrast = color;
            textColor = color;
        }

        secondaryColor = textColor;
        int safeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (safeRes != 0) {
            secondaryContrast = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, safeRes), textColor);
            secondaryColor = secondaryContrast;
        }

        ImageView playButtonImage = (ImageView)findViewById(R.id.play);
        if (playButtonImage != null) {
            playButtonImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonImage = (ImageView)findViewById(R.id.pause);
        if (pauseButtonImage != null) {
            pauseButtonImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        ImageView stopButtonImage = (ImageView)findViewById(R.id.stop);
        if (stopButtonImage != null) {
            stopButtonImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in this order, each failure showing a long toast: external storage mounted, a
     * playlist present, a valid index with an item, the item not a live stream, and for the
     * ringtone type a phone radio present. Only then is SetRingtoneService started with the item,
     * the playlist folder and the RingtoneManager type; its outcome comes back as a local
     * broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int itemIndex, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", audioItem);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the elapsed time view on first use and does nothing when the layout lacks it.
     */
    private void setTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private static boolean hasNowPlayingText() {
        return true;
    }

    /**
     * Selects the track locally, then hands the playlist to the service and sends a play intent
     * carrying the index. Without a bound service nothing is started, although the local selection
     * has already moved. The item is looked up through the adapter, and a null item skips
     * playback.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                // Clearing the cached title view makes the next updatePlaybackUi rewrite the title
                // from the service.
                trackTitleView = null;

                // When not yet bound, binding with the same intent lets onServiceConnected refresh
                // the UI later; when already bound, the UI is refreshed now.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Keeps the text in statusText even when the view is missing, so it survives through
     * onSaveInstanceState and the no_track comparisons.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Returns false, so playerConnection passes false to setAutoPlay.
     */
    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Returns OFF when there is no playlist or the playlist has no repeat mode set.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeName(int type) {
        int id;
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

    private static boolean hasArtwork() {
        return false;
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. A fresh
     * descriptor with the current shuffle mode and repeat OFF is stored as the manager's current
     * playlist before the EXPAND intent is sent, and SAVE_AFTER_EXPANDING asks the manager to
     * write the result to the JSON file. The list arrives as PLAYLIST_EXPANDED, whose handler
     * stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent loadService = new Intent("com.mivorio.dev542436.app514676.Radio252447.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio252447_PlaylistManager.class);
        Playlist.PlaylistExpander pending = new Playlist.PlaylistExpander(this);
        pending.name = "Radio252447/radio_playlist_78";
        pending.loadMode = Playlist.LoadMode.AUTOMATIC;
        pending.shuffleMode = getPlaylistMode();
        pending.repeatMode = Playlist.RepeatMode.OFF;
        pending.ownerClassName = getClass().getName();
        Radio252447_PlaylistManager.setCurrentPlaylist(pending.build());
        loadService.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252447_track_files);
        loadService.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252447_track_titles);
        loadService.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252447_track_descriptions);
        loadService.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252447_track_types);
        loadService.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252447_playlist.json");
        loadService.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadService);
        startRefreshAnimation();
    }

    /**
     * Attaches or updates the adapter, restores the saved scroll position, then handles auto-play.
     * Auto-play needs both a playlist and a bound service; without them it stays pending for
     * playerConnection.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, Radio252447.this, Radio252447.this, playlist, R.layout.audio_list_row_radio252447));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist == null || audioService == null) {
            return;
        }
        // An explicit track wins over autoPlayPending. Playback starts only if the service is
        // stopped, or paused on a different playlist, so a paused session of this same list is not
        // restarted. autoPlayTrack is cleared whether or not it played.
        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
        } else {
            // Nothing was requested, so the method returns before autoPlayPending is touched.
            return;
        }
        autoPlayPending = false;
    }

    /**
     * Preferences file named after AudioActivity, holding PLAYLIST_MODE and REPEAT_MODE; it is
     * distinct from getPreferences, which is private to this activity and holds listIndex,
     * playerState and currentTrack.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Shuffle mode lookup in order: this playlist, then the bound service, then SEQUENTIAL.
     * Example: with no playlist and no bound service the result is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Scrolls to the listIndex row written by savePlaybackState, or to row 0 when none has been
     * saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Writes the first fully visible row, with NO_POSITION mapped to 0, and, when a playlist
     * exists, its player state name and current index. commit writes synchronously, so the values
     * are stored before onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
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

    // Stops the blinking of the elapsed time and leaves it visible.
    private void stopBlinking() {
        // Does nothing until both the blinker and the time view exist.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Compares with isSamePlaylist rather than identity, so a freshly loaded copy of the same list
     * still counts as the one being played.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * On API 23 and above write access to system settings is a special grant checked with
     * Settings.System.canWrite; on older versions the method reports true without checking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            // No need to check for pre-Marshmallow devices.
            return true;
        }
    }

    /**
     * Looks up the seek bar on first use, puts it at 0 and sets the time text to 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * True when no TelephonyManager is returned or the device reports a phone type other than
     * NONE; the ringtone entry is hidden and refused when this is false.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or missing external storage fails the check.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu item does not exist yet, the request is remembered in progressWhenReady and
     * replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Also drops any deferred request, so a later menu creation does not start the animation
     * again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Refreshes title, elapsed time and play or pause only while this playlist is the service's.
     * The title is fetched only when the cached title view is null. While playing, progressUpdater
     * is removed and reposted after 1000 ms, so repeated calls leave one pending update instead of
     * several.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int progress = audioService.getPosition();
                if (progress != -1) {
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * The manager reads the list from its static current slot, so the slot is set before the SAVE
     * intent is sent.
     */
    private void savePlaylist() {
        Intent saveService = new Intent("com.mivorio.dev542436.app514676.Radio252447.PlaylistManager.action.SAVE", null, this, Radio252447_PlaylistManager.class);
        saveService.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252447_playlist.json");
        Radio252447_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveService);
    }

    /**
     * Applies the shuffle mode to this list and to the service's list, which may be a different
     * object, then stores the enum name under PLAYLIST_MODE. The toast appears only for a
     * non-empty message, so the menu items pass null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same shape as setPlaylistMode, but the service gets the mode through setRepeatMode and the
     * value is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    @Override
    public final void onItemClick(int itemIndex) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (itemIndex < 0) return;
        playTrack(itemIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // Builds the long-press menu only for a valid index. Each entry carries its action in the
        // group id and the row index in the item id, which onContextItemSelected reads back. The
        // track info entry is added only when the item exists.
        if (playlist == null || !playlist.isValidIndex(itemIndex)) return;

        AudioItem audioItem = playlist.getItem(itemIndex);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(CONTEXT_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires telephony; the notification, alarm and share entries
        // depend only on their flags.
        if (ringtoneEnabled && isPhoneAvailable()) {
            menu.add(MENU_GROUP_SET_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, itemIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_GROUP_SET_ALARM_SOUND, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252447_activity_title);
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
        return reachabilityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only REQUEST_WRITE_SETTINGS is handled here, and the result code is not used:
     * canWriteSettings is queried again instead. When granted, the flow moves on to the storage
     * permission step; when not, the pending pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkPermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track index; -1 marks an item that did not come from the track
        // menu, so it is passed to the superclass.
        int index = item.getItemId();
        if (index == -1) return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        switch (groupId) {
            // Track info stores the item and shows the waiting dialog; onPrepareDialog for that
            // dialog starts the actual lookup.
            case CONTEXT_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_WAITING_FOR_INFO);
                    }
                }
                break;
            // Setting a sound takes two steps, write-settings access and then storage permission,
            // each of which may interrupt with a system screen. The REQUEST_SET_* code travels
            // through both steps so the right type is set at the end.
            case MENU_GROUP_SET_RINGTONE:
                if (ringtoneEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(REQUEST_SET_RINGTONE, index);
                    } else {
                        checkPermissionThenSet(REQUEST_SET_RINGTONE, index);
                    }
                }
                break;
            case MENU_GROUP_SET_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(REQUEST_SET_NOTIFICATION_SOUND, index);
                    } else {
                        checkPermissionThenSet(REQUEST_SET_NOTIFICATION_SOUND, index);
                    }
                }
                break;
            case MENU_GROUP_SET_ALARM_SOUND:
                if (alarmEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(REQUEST_SET_ALARM_SOUND, index);
                    } else {
                        checkPermissionThenSet(REQUEST_SET_ALARM_SOUND, index);
                    }
                }
                break;
            // Share uses formatNowPlaying, falls back to the app name when the text is empty, and
            // sends the result as plain text; toasts report a missing playlist or item instead.
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String trackTitle = formatNowPlaying(audioItem);
                            if (trackTitle.length() == 0) {
                                trackTitle = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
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

            // Groups 14 and 15 both play the selected track.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: { //pause playback
                // Only acts when the row is the current track of the playlist the service holds.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case 17: { //stop playback
                // As with pause, the stop intent is sent only for the current track of the
                // service's playlist.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case 18: { //cache the item, resetting playback first if it is the current one
                boolean changed = false;
                if (audioService != null && playlist != null) {
                    // For the current track playback stops first, then the cached size of its uri
                    // is set to 0; for other rows only the size is reset, and only with a bound
                    // cache service. The list is redrawn when something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setSize(playlist.getUri(index), 0);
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
            }
            case 11: {//download to the cache, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // The play intent is wrapped in a PendingIntent and handed to the cache so
                        // playback starts once the download finishes. Each PendingIntent gets its
                        // own request code from RequestCodes.next, because PendingIntents with the
                        // same request code and equal intents match and would share one token.
                        int cacheRequestId = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String trackName = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", Radio252447_PlaylistManager.getPrefsName());

                        if (trackName != null && !trackName.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", trackName);
                        }

                        // The manager's load intent for the playlist file is wrapped in its own
                        // PendingIntent and carried inside the play intent.
                        Intent playlistLoadIntent = Radio252447_PlaylistManager.createLoadIntent(this, "Radio252447_playlist.json");
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

                        PendingIntent cacheCompleteIntent = PendingIntent.getService(this, cacheRequestId, playIntent, 0);

                        // With a bound cache service the download starts directly; otherwise
                        // AudioCacheService is started with a DOWNLOAD intent carrying the same
                        // uri, the autoplay flag and the completion intent.
                        if (cacheCompleteIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, cacheCompleteIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", cacheCompleteIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {//pre-load cache only
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Live streams and items that are not downloadable are skipped; the download
                    // runs with autoplay off.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            case 13: {//cancel cache
                // Cancelling needs the bound cache service; without it the request is dropped.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 19: {//clear cache
                // Deleting works bound or unbound, the unbound case going through a DELETE intent
                // to AudioCacheService.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.delete(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            // Unknown groups go to the superclass; every handled group returns true below.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252447_activity_title);

        // The controls stub is inflated with the radio layout; NO_ID leaves the inflated root with
        // the id from its own layout. The buttons looked up next come from that inflated layout.
        ViewStub radio_controls = (ViewStub)findViewById(R.id.music_controls);
        if (radio_controls != null) {
            radio_controls.setLayoutResource(R.layout.radio_controls);
            radio_controls.setInflatedId(View.NO_ID);
            View inflated = radio_controls.inflate();
            if (inflated == null) {
                radio_controls.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once and wired to onClick; any of them may be missing from the
        // layout.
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
        if (stopButton == null) {//stopButton is optional
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The recycler must exist in the layout; setHasFixedSize tells RecyclerView that item
        // changes do not alter its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        boolean gettingTrackInfo = false;
        // Restores dialog, title and menu state; gettingTrackInfo is true when an info lookup was
        // running when the state was saved.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;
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
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Auto-play from the intent is read only on a fresh start, so a recreated activity does
        // not replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is not mid-load, an expandable playlist is loaded from its saved file
        // with the refresh item shown, and a fixed one is built straight from the resource arrays.
        // While a load is running, its broadcast will deliver the playlist; only the expandable
        // flag is recomputed on a fresh start and the spinner resumed if it is expanding.
        if (!Radio252447_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio252447_track_types, R.array.Radio252447_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The max age is DAY_IN_MILLIS (86,400,000 ms) normally, and 0 when the track info
                // dialog was showing or being fetched at save time.
                long maxAgeMillis = !showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio252447/radio_playlist_78";
                Playlist.PlaylistExpander withResources = expander.fromResources(this, R.array.Radio252447_track_files,
                        R.array.Radio252447_track_titles, R.array.Radio252447_track_descriptions,
                        R.array.Radio252447_track_types);
                withResources.loadMode = Playlist.LoadMode.AUTOMATIC;
                withResources.shuffleMode = getPlaylistMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.ownerClassName = getClass().getName();
                playlist = withResources.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio252447_track_types, R.array.Radio252447_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio252447_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        // Remember the current display rotation.
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take colours from the toolbar theme until a swatch arrives
        // through onToolbarSwatchReady.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Called once per id by the managed-dialog machinery; the content is filled in
        // onPrepareDialog, which runs each time the dialog is shown.
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater li = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create()
                        ;
            case DIALOG_WAITING_FOR_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling while waiting cancels the running task with interruption and removes
                // the dialog so it is rebuilt next time; without a task, the cancel only dismisses
                // it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAITING_FOR_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Skipped when the dialog is not meant to be open or its view has not been
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                View current;
                TextView currentTextView;
                boolean visible;

                currentTextView = ((TextView)trackInfoView.findViewById(R.id.title_text));
                if (currentTextView != null) {
                    String text = trackInfoTitle;
                    // A null or empty title is replaced by the track_has_no_title text.
                    if (text == null || text.length() <= 0) {
                        text = getString(R.string.track_has_no_title);
                    }
                    currentTextView.setText(text);
                }

                // Each optional section, made of heading, divider line and text, is hidden as a
                // group when its value is null or empty, so the dialog shows only fields that have
                // content.
                visible = trackInfoArtist != null && trackInfoArtist.length() > 0;
                current = trackInfoView.findViewById(R.id.artist_heading);
                if (current != null) current.setVisibility(visible ? View.VISIBLE : View.GONE);
                current = trackInfoView.findViewById(R.id.artist_line);
                if (current != null) current.setVisibility(visible ? View.VISIBLE : View.GONE);
                currentTextView = ((TextView)trackInfoView.findViewById(R.id.artist_text));
                if (currentTextView != null) {
                    if (visible) {
                        currentTextView.setText(trackInfoArtist);
                        currentTextView.setVisibility(View.VISIBLE);
                    } else {
                        currentTextView.setVisibility(View.GONE);
                    }
                }

                visible = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                current = trackInfoView.findViewById(R.id.album_heading);
                if (current != null) current.setVisibility(visible ? View.VISIBLE : View.GONE);
                current = trackInfoView.findViewById(R.id.album_line);
                if (current != null) current.setVisibility(visible ? View.VISIBLE : View.GONE);
                currentTextView = ((TextView)trackInfoView.findViewById(R.id.album_text));
                if (currentTextView != null) {
                    if (visible) {
                        currentTextView.setText(trackInfoAlbum);
                        currentTextView.setVisibility(View.VISIBLE);
                    } else {
                        currentTextView.setVisibility(View.GONE);
                    }
                }

                visible = trackInfoYear != null && trackInfoYear.length() > 0;
                current = trackInfoView.findViewById(R.id.year_heading);
                if (current != null) current.setVisibility(visible ? View.VISIBLE : View.GONE);
                current = trackInfoView.findViewById(R.id.year_line);
                if (current != null) current.setVisibility(visible ? View.VISIBLE : View.GONE);
                currentTextView = ((TextView)trackInfoView.findViewById(R.id.year_text));
                if (currentTextView != null) {
                    if (visible) {
                        currentTextView.setText(trackInfoYear);
                        currentTextView.setVisibility(View.VISIBLE);
                    } else {
                        currentTextView.setVisibility(View.GONE);
                    }
                }

                visible = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                current = trackInfoView.findViewById(R.id.shoutcast_heading);
                if (current != null) current.setVisibility(visible ? View.VISIBLE : View.GONE);
                current = trackInfoView.findViewById(R.id.shoutcast_line);
                if (current != null) current.setVisibility(visible ? View.VISIBLE : View.GONE);
                currentTextView = ((TextView)trackInfoView.findViewById(R.id.shoutcast_text));
                if (currentTextView != null) {
                    if (visible) {
                        currentTextView.setText(trackInfoShoutcast);
                        currentTextView.setVisibility(View.VISIBLE);
                    } else {
                        currentTextView.setVisibility(View.GONE);
                    }
                }

                visible = trackInfoDescription != null && trackInfoDescription.length() > 0;
                current = trackInfoView.findViewById(R.id.description_heading);
                if (current != null) current.setVisibility(visible ? View.VISIBLE : View.GONE);
                current = trackInfoView.findViewById(R.id.description_line);
                if (current != null) current.setVisibility(visible ? View.VISIBLE : View.GONE);
                currentTextView = ((TextView)trackInfoView.findViewById(R.id.description_text));
                if (currentTextView != null) {
                    if (visible) {
                        currentTextView.setText(trackInfoDescription);
                        currentTextView.setVisibility(View.VISIBLE);
                        // The restored scroll offset is applied with post so it runs after layout,
                        // when the scroll view knows its content height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() { public void run() { scrollView.scrollTo(0, trackInfoScrollY); } });
                        }
                    } else {
                        currentTextView.setVisibility(View.GONE);
                    }
                }

                break;
            case DIALOG_WAITING_FOR_INFO:
                // Runs each time the waiting dialog is shown and starts the lookup for
                // pendingItem. With no item there is nothing to wait for, so removal of the dialog
                // is posted instead of being done inside the prepare callback.
                final AudioItem audioItem = pendingItem;
                if (audioItem == null) {
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {public void run() {
                            removeDialog(DIALOG_WAITING_FOR_INFO);
                        }});
                    }
                    return;
                }
                // Live streams fetch server stats with StreamInfoTask2; a uri that failed before
                // is shown at once with empty stats instead of being queried again.
                if (audioItem.type.isLiveStream()) { // Live streams only report the stream status.
                    if (isNewUrl(audioItem.uri)) {
                        pendingItem = audioItem;
                        StreamInfoTask2.DownloadListener2 streamListener = new StreamInfoTask2.DownloadListener2() {
                            @Override
                            public void onStreamStats(StreamStats stats) {
                                showTrackInfo(audioItem, stats);
                            }

                            @Override
                            public void onError(String uri, int code) {
                                // Only I/O and parse errors mark the uri as bad; other error codes
                                // leave retries open. Any error clears the pending state, closes
                                // the waiting dialog and shows a toast.
                                if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE) {
                                    lastBadUrl = uri;
                                }
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_WAITING_FOR_INFO);
                                Toast.makeText(Radio252447.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        };
                        StreamInfoTask2 streamTask = new StreamInfoTask2(streamListener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                        return;
                    } else {
                        showTrackInfo(audioItem, StreamStats.empty());
                        return;
                    }
                }
                pendingItem = audioItem;
                // For files the listener receives tag data; missing info becomes empty strings,
                // and an empty title falls back to the playlist title. The dialog update is posted
                // to the UI thread.
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        final String title = info != null ? info.title : "";
                        final String album = info != null ? info.album : "";
                        final String artist = info != null ? info.artist : "";
                        final String year = info != null ? info.year : "";
                        pendingTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_WAITING_FOR_INFO);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                // Bundled assets are opened relative to the playlist folder, for example folder
                // "radio" and uri "a.mp3" give "radio/a.mp3"; with no folder the uri is the path.
                // If opening fails, the waiting dialog is closed and showTrackInfo shows just the
                // title.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = (folder != null && !"".equals(folder)) ? (folder + "/" + uri) : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_WAITING_FOR_INFO);
                                    showTrackInfo(audioItem, null);
                                }
                            });
                        }
                    }
                } else {
                    // Anything that is neither a live stream nor an asset is read through
                    // StreamInfoTask from its uri.
                    StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                    pendingTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{audioItem.uri});
                }
                return;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is pinned to the action bar with an icon when shareVisible is true, and
        // removed from the menu otherwise.
        if (shareVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when refreshNeeded is true; a spinner request made before
        // the menu existed is started now that the item is available.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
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
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a running info lookup so its callback does not open dialogs for a destroyed
        // activity, and drops the service reference.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            // Refresh saves the scroll and player state first, then rebuilds the playlist from the
            // resource arrays.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The shuffle items leave handled false, so the superclass's onOptionsItemSelected
            // also receives them and decides the return value.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Share text comes from the service when it has a current track: listening_to with the
            // now-playing text unless that reads no_track, then the uri for remote items,
            // separated by a space. Otherwise the playlist's current item is formatted. Example:
            // now-playing "Morning Show" from a remote item with uri "live/a" gives the formatted
            // text followed by " live/a". Empty text falls back to the app name.
            case R.id.share: {
                StringBuilder result = new StringBuilder();
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        result.append(getString(R.string.listening_to, trackTitle));
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (result.length() > 0) {
                            result.append(" ");
                        }
                        result.append(playingItem.uri);
                    }
                } else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        result.append(formatNowPlaying(playlist.getCurrentItem()));
                    }
                }

                String resultString = result.toString();
                if (resultString.length() == 0) {
                    resultString = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, resultString);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving in onPause stores the scroll and player state before the activity can be stopped
        // or killed.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is one of REQUEST_SET_*, as passed by checkPermissionThenSet.
        // pendingTrackIndex holds the item index chosen in the context menu.
        switch (requestCode) {
            // A denied or empty grant result skips the set; the pending pair is cleared below in
            // every case, including codes passed to the superclass.
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears it
        // again.
        configChanging = true;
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
    public void onSaveInstanceState(Bundle outState) {
        // Saves what onCreate reads back. pendingItem is written only while a lookup is running,
        // and the dialog's live scroll offset is captured from the scroll view while the info
        // dialog is open.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds AudioService with the START action so audioService becomes available for direct
        // calls; serviceStarting blocks a second bind before onServiceConnected arrives.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if not already present, and onStop
        // unregisters and nulls it, so start and stop stay balanced.
        if (serviceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                localBroadcastManager.registerReceiver(serviceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252447.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.Radio252447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.Radio252447.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.Radio252447.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.Radio252447.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes at once if the service reference is still set from before; onServiceConnected
        // repeats this once binding completes.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. EXPANDED status rebuilds from
        // resources; SAVED reloads the file with a 24-hour limit, 24*60*60*1000 = 86,400,000 ms;
        // any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio252447_PlaylistManager.readStatus(this);

            // An expanded playlist is built again; a saved one is reloaded from disk.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long maxAgeInMillis = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeInMillis);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the playlist unless the manager is already saving or expanding, then cancels cache
        // sync, stops blinking, unbinds, unregisters receivers and stops the progress loop. Views
        // cached in fields are dropped so they are looked up again after the next start.
        if (playlistExpandable) {
            if (!Radio252447_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        stopBlinking();
        // unbindService must match an earlier bindService; the flags are reset so the next onStart
        // binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (serviceReceiver != null) {
            localBroadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands over the playlist and starts its current index, or 0 without a playlist;
            // nothing happens without a bound service.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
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
                // Prev and next go to the service when it is playing this list; otherwise only the
                // local selection moves and the list is redrawn, without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and announces the new state in a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; for example a press
                // while ONE_TRACK switches to ALL_TRACKS and shows repeating_all_songs.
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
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
     * Receives the manager's results. A loaded or expanded list replaces the playlist field while
     * keeping the current repeat and shuffle modes, is synced with the service and shown; a
     * NOT_LOADED result triggers an expansion from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev542436.app514676.Radio252447.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean shareWithService = true;
            // shareWithService is decided before the field is replaced: it is false with no bound
            // service or when the service holds a different playlist, which also keeps the later
            // audioService calls from running while unbound.
            if (loaded) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    shareWithService = false;
                }
                // Modes are read from the old playlist before it is swapped, so the user's choices
                // carry over to the loaded list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio252447_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded list is written back, so the file holds the carried-over modes.
                    savePlaylist();
                    if (shareWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    hasArtwork();
                    hasTimeDisplay();
                    updatePlaybackUi();
                    // A paused player of this list makes the elapsed time blink, matching what the
                    // Paused state broadcast does.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
                return;
            }
            if ("com.mivorio.dev542436.app514676.Radio252447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev542436.app514676.Radio252447.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    shareWithService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio252447_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (shareWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                // Expanded lists are not saved here, since the EXPAND request set
                // SAVE_AFTER_EXPANDING; the spinner started by expandPlaylist stops here.
                stopRefreshAnimation();
                return;
            }
            // Only ERROR broadcasts are read for a status, and ERROR_EXPANDING stops the spinner.
            // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is not one of
            // its constants.
            if (!"com.mivorio.dev542436.app514676.Radio252447.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev542436.app514676.Radio252447.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Listens to the player's state, position, now-playing text and error broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts while the service plays another screen's playlist are ignored, so these
            // controls only mirror playback of this list.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);

                // Enum.valueOf needs the STATE extra to hold the exact name of a PlaybackState
                // constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button and resets progress;
                    // Stopped resets progress, shows play and blanks the title unless it reads
                    // no_track; Playing refreshes everything and restarts the progress loop;
                    // Paused shows play and starts blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayControls(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        hasArtwork();
                        hasTimeDisplay();
                        updatePlaybackUi();
                        updatePlayControls(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayControls(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Redraws the rows after any state change so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Uses the seek bar when it has been looked up, otherwise only the time text.
            if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(formatTime(progress));
                    return;
                }
                hasTimeDisplay();
                int current = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                setTimeText(formatTime(current));
                return;
            }

            // An empty or missing text shows no_track. A non-empty text is blanked while the
            // service is stopped, unless the title already reads no_track.
            if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasNowPlayingText();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }

            // An error replaces the title with the service's message; TRACK_CHANGED takes no
            // action in this receiver.
            if (!"com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's entries with the playlist, the player
     * and the files on disk; owner must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio252447 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = owner.playlist;
            boolean changed = false;
            // Needs a playlist and a bound cache service; recheckLocalFiles and autoCache are read
            // once for the whole pass.
            if (currentPlaylist != null && owner.cacheService != null) {
                boolean recheckLocalFiles = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    // When this list is the service's, each row is compared with the service's
                    // current item; otherwise AudioItem.empty() is used for the comparison.
                    boolean isSame = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = isSame ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int size = owner.playlist.size();
                    // The loop stops early once the task is cancelled, for example by onStop.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String cacheUri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);

                            if (owner.cacheService.hasEntry(cacheUri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(cacheUri);
                                // A cached flag is cleared unless rechecking is on and the file
                                // exists; a DOWNLOADED entry gets its flag set when the file
                                // exists, otherwise its state goes back to NONE. Example: cached
                                // is true but the file was deleted, so the flag becomes false and
                                // the list is redrawn afterwards.
                                if (cacheItem.cached) {
                                    if (!(recheckLocalFiles && owner.isCached(cacheItem.fileName))) {
                                        owner.cacheService.setFlag(cacheUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (recheckLocalFiles && owner.isCached(cacheItem.fileName)) {
                                        owner.cacheService.setFlag(cacheUri, true);
                                    } else {
                                        owner.cacheService.setState(cacheUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are downloaded when auto-download is on; entries
                                // marked PLAYING or STREAMING that are not the current track of
                                // this list are set to STOPPED.
                                if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.cacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isSame || !isCurrent)) {
                                    owner.cacheService.setState(cacheUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and left unchanged when neither.
                            if (isSame && isCurrent) {
                                CacheItem.CacheState cacheState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                owner.cacheService.setState(cacheUri, cacheState);
                                changed = true;
                            }
                        }
                    }
                } else {// Make sure everything in the list is marked with the correct cached status.
                    // With no player bound, only the cached flags are reconciled, by the same
                    // rules as above and without playback states.
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String cacheUri = audioItem.uri;
                            if (owner.cacheService.hasEntry(cacheUri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(cacheUri);
                                if (cacheItem.cached) {
                                    if (recheckLocalFiles && owner.isCached(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setFlag(cacheUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (recheckLocalFiles && owner.isCached(cacheItem.fileName)) {
                                        owner.cacheService.setFlag(cacheUri, true);
                                    } else {
                                        owner.cacheService.setState(cacheUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws the list only if the pass changed something and the task was not cancelled.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance is taken from the binder's reference; the UI is refreshed and a
            // paused session of this list starts blinking.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            hasTimeDisplay();
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist otherPlaylist = audioService.getPlaylist();
                // If the service already plays the same list, this screen adopts the service's
                // object so both share index and state; if the service has no list or an empty
                // one, it is given this one. A different non-empty list is left in place.
                if (otherPlaylist != null && otherPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(otherPlaylist)) {
                        playlist = otherPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(otherPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();
                // Pending auto-play runs here when refreshPlaylistView could not start it; an
                // explicit track takes priority over playing from row 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is reset here.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.preload("audio_cache.dat");
            cacheService.switchTo("Radio252447_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
            isCacheEnabled();
        }
    };

    /**
     * Each tick flips the elapsed time between visible and invisible; stopBlinking stops the timer
     * and leaves the view visible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {public void run() {
        if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    }});

    /**
     * Self-rescheduling loop: each run shows the position and reposts itself after 1000 ms while
     * the service is playing, on the seek bar when present, otherwise on the time view. It ends
     * when playback stops or onStop removes it. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(formatTime(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(
                                progressUpdater,
                                1000
                        );
                    }
                } else {
                    hasTimeDisplay();
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setTimeText(formatTime(progress));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(
                                progressUpdater,
                                1000
                        );
                    }
                }
            }
        }
    };

}
