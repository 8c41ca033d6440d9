package com.mivorio.dev542436.app514676;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import java.io.IOException;

public class Radio252358 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * -1 means not resolved yet. onCreate fills it from AppInfo, and it is passed to
     * AppInfo.getAppName when a share message needs the app-name fallback.
     */
    int accentColor = -1;

    /**
     * The text last put in the track title view. It is saved in instance state and restored in
     * onCreate, and it is compared with the no_track string to decide whether a stopped player
     * should blank the title.
     */
    String statusText;
    private int toolbarColor;

    /**
     * The inflated body of dialog 2. It is created once in onCreateDialog and filled each time in
     * onPrepareDialog from the trackInfo* fields below, which showTrackInfo sets and
     * onSaveInstanceState preserves.
     */
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched while progress dialog 3 shows. It is saved as a
     * parcelable, so after recreation dialog 3's onPrepareDialog finds it again and restarts the
     * fetch.
     */
    AudioItem infoTrack;
    /**
     * Keeps the running info task so it can be cancelled from the progress dialog's cancel
     * listener and from onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * The uri of the last stream whose stats fetch failed with an IO or parse error. hasNewHtml
     * compares against it so that stream is not fetched again, and it survives recreation under
     * the key LastBad7Html.
     */
    volatile String lastFailedHtml;

    /**
     * Holds the ringtone choice across the permission steps: type 1, 2 or 3 maps to the ringtone,
     * notification or alarm sound, and -1 means nothing is pending. The type is also used as the
     * permission request code.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * A single Toast that showToast reuses, updating its text on each message.
     */
    private Toast toast = null;
    private int textColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

    /**
     * Set by cacheConnection. While cacheService is null, the context menu cache actions start
     * AudioCacheService with explicit intents instead of calling it directly.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * True when the resource arrays mark the playlist as expandable. It decides whether onCreate
     * loads through the playlist manager, whether onStop saves the list, and whether onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Requests that track 0 be played once the service and the list are both ready. It is consumed
     * in onServiceConnected or refreshList.
     */
    private boolean pendingAutoPlay;
    /**
     * serviceStarting is set when bindService is called and stays set until onStop unbinds, so a
     * later onStart does not bind a second time while the first bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * The display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader cacheHelper;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    /**
     * The refresh menu item. It is null before the options menu is built or when the refresh
     * action is removed, and in that case startRefreshProgress only records progressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * A progress request made before refreshItem existed. onCreateOptionsMenu acts on it, and it
     * is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh action. It is set when the playlist is expandable
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * These flags gate both the context menu entries that onCreateItemContextMenu adds and the
     * matching handlers in onContextItemSelected. As initialised, only sharing is on.
     */
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    private Playlist playlist;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * True while dialog 2 is meant to be visible. The dialog's OK and cancel listeners clear it,
     * and onCreate uses it to restore the dialog and to pick the playlist load age.
     */
    boolean showingTrackInfo;

    private boolean blinkVisible = false;
    /**
     * A Handler made with no arguments is tied to the looper of the thread that constructs the
     * activity, the main thread, so runnables posted to it touch views on that thread.
     */
    private final Handler handler = new Handler();
    // Toggles the elapsed time view on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // timeCurrentView is looked up lazily in setTimeText, so it can still be null on an
            // early tick.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // Flipping after each visibility change makes consecutive ticks alternate between
                // showing and hiding the elapsed time.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is read only
     * on a fresh launch and reset to -1 once onServiceConnected or refreshList has handled it.
     */
    private int autoPlayTrack = -1;
    /**
     * These views are cached on first lookup. onStop nulls trackTitleView and seekBar so they are
     * looked up again, and updateNowPlaying treats a null trackTitleView as a request to reload
     * the title from the service.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    private AudioService audioService;
    /**
     * Connection for the AudioService bound in onStart and playTrack. Connecting hands the service
     * this activity's playlist when the service has none, or adopts the service's instance when
     * both are the same playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service that get() resolves. The later null
            // checks on audioService cover the case where it yields nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs first so the title, time and play controls show the service's state before any
            // auto-play changes it.
            updateNowPlaying();

            // If there is a blinker, it should be blinking if we're paused
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Playback paused on this list means the elapsed time should blink, as the Paused
                // broadcast would also arrange.
                if (blinker != null) {
                    blinker.start();
                }
            }

            // An empty service gets this activity's list. When the service already holds the same
            // playlist, the activity switches to the service's instance so current index and
            // player state are shared. A different list in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist playlistNow = audioService.getPlaylist();
                if (playlistNow == null || playlistNow.size() == 0) {
                    // Give it the list we're using
                    audioService.setPlaylist(playlist);
                    // Every request this activity makes to the service uses player type 3, as do
                    // the intents built in onStart and onContextItemSelected.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(playlistNow)) {
                        playlist = playlistNow;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlistNow);
                        }
                    }
                }
                // autoPlayTrack takes precedence over pendingAutoPlay. Both are cleared here so
                // the auto-play happens only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. The audioService reference stays set until onDestroy nulls
            // it.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect it records the service and calls preload, then
     * switchTo, on the two cache file names shown.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.preload("audio_cache.dat");
            cacheService.switchTo("Radio252358_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Builds a share line from an item's tags. With a title and any of album, artist or year, they
     * are appended in brackets in that order, joined by commas. Example: title "Song", no album,
     * artist "Band", year "2001" gives "Song (Band, 2001)". A remote item then gets a space and
     * its uri appended. Without a title, the uri alone is used. The result is passed through the
     * listening_to string.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            String title  = item.title;
            if (title != null && title.length() > 0) {
                String album  = item.album;
                String artist = item.artist;
                String year   = item.year;
                boolean hasAlbum  = album  != null && album.length()  > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear   = year   != null && year.length()   > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    result = title + " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasArtist) {
                            result += ", " + artist;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasArtist) {
                        result += artist;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                } else {
                    result = title;
                }
                // This check sits inside the titled branch. Untitled items already consist of
                // their uri, so it is not appended twice.
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                String path   = item.uri;
                if (path != null && path.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Before API 23 no separate grant is needed to write system settings, so the check passes
     * outright.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * First step for setting a sound on API 23 and up. The OK button opens the system
     * write-settings screen for this package under request code 50, and onActivityResult then
     * continues into handleStorageAction with the saved type and index. Cancel, back or the
     * negative button clears the pending choice.
     */
    private void handleSettingsPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        default: {
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingIndex = -1;
                }
            }
        );
    }

    /**
     * Second step for setting a sound. If storage write permission is already held, the sound is
     * set at once and the pending choice cleared. Otherwise the permission is requested with the
     * type as request code, either directly or after an explanation dialog, and
     * onRequestPermissionsResult finishes the job using pendingIndex.
     */
    private void handleStorageAction(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested again once the user accepts it.
                showChoiceDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // pendingType still equals type here, because the pending
                                    // choice is only cleared when the dialog is dismissed without
                                    // OK.
                                    ActivityCompat.requestPermissions(Radio252358.this,
                                                                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                      pendingType);
                                    break;
                                }
                                default: {
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  type);
            }
        } else {
            // Maps the menu type to a RingtoneManager type: 1 is ringtone, 2 is notification and 3
            // is alarm. Any other value sets nothing but still clears the pending choice.
            switch (type) {
                case 1: {
                    int ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(index, ringtoneType);
                    break;
                }
                case 2: {
                    int notificationType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(index, notificationType);
                    break;
                }
                case 3: {
                    int alarmType = RingtoneManager.TYPE_ALARM;
                    setAsSound(index, alarmType);
                    break;
                }
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Writes the shuffle mode to both the activity's list and the service's list, which may be
     * different objects, then persists it under PLAYLIST_MODE in the settings preferences. A null
     * or empty message skips the toast, which the options menu relies on.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }
        SharedPreferences preferences = getSettingsPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously before returning.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode for repeat mode, except the service receives it through its
     * own setRepeatMode rather than a field on its list. It is persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getSettingsPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Positive and negative buttons share one listener, which tells them apart by the which
     * argument. Dismissing with back or an outside tap fires only cancelListener.
     */
    private void showChoiceDialog(String message,
                                  DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog =
            new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Reusing the one Toast replaces the text of the toast already on screen.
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

    /**
     * Resolves the control bar's text color: -1 means derive it from the toolbar theme, and any
     * other value is used as is. If the theme lookup yields no style, textColor keeps its previous
     * value. tintColor is then taken from the toolbar theme's accent, falling back to textColor.
     * Only textColor is applied to the buttons and text views.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int themeStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeStyle != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, themeStyle);
                textColor = ThemeUtils.getTextColor(toolbarContext);
            }
        } else {
            textColor = themeColor;
        }

        tintColor = textColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
            tintColor = ThemeUtils.getAccentColor(toolbarContext, textColor);
        }

        // These locals shadow the button fields of the same name, so each view is looked up again
        // here.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Returns the display name used in error toasts. Any type other than the three RingtoneManager
     * constants throws IllegalArgumentException. setAsSound passes only those three.
     */
    private String soundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, index valid, item not
     * a live stream, and phone hardware present when the target is the ringtone. Only when all
     * pass is SetRingtoneService started with the item, the playlist folder and the sound type.
     * Its outcome arrives as a broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int index, int type) {
        if (!isStorageMounted()) {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                           Toast.LENGTH_LONG).show();
        } else {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                // isValidIndex guards getItem. An out-of-range index ends in the
                // could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                                       Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtone = new Intent(this, SetRingtoneService.class);
                        setRingtone.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtone.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtone.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtone);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Called from the info task callbacks. infoTask and infoTrack are cleared at once, so a save
     * during the handoff does not restart the fetch. The dialog work is posted to the handler,
     * where dialog 3 is removed and dialog 2 is shown with the new values.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo tags) {
        final StreamStats stats = tags instanceof StreamStats ? (StreamStats) tags : null;
        infoTask = null;
        infoTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String info;
                    // With no stats, or the shared empty value, only the title and description are
                    // shown. With stats, the stream title goes under the item title after a blank
                    // line. Example: "Station" and "Song" give "Station", an empty line, then
                    // "Song". Artist, album and year come from a file's tags; a stream has none,
                    // so those sections are hidden for it.
                    if (stats == null || stats == StreamStats.empty()) {
                        trackInfoTitle = item.title;
                        info = "";
                    } else {
                        // The platform line separator splits the song title and the stats rows.
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + newline + newline + stats.getSongTitle() : item.title;
                        // A nonzero status reads as online and zero as offline.
                        String status = getString(stats.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline);
                        info = status + newline +
                            getString(R.string.metadata_current_listeners,
                                      stats.currentListeners, stats.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners,
                                      stats.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners,
                                      stats.maxListeners) + newline +
                            getString(R.string.metadata_bitrate,
                                      stats.bitrate);
                    }
                    trackInfoShoutcast = info;
                    // With null tags these three become empty strings, which hides their sections
                    // in onPrepareDialog.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = item.description;
                    // New info starts at the top. onPrepareDialog scrolls to this value, and
                    // onSaveInstanceState overwrites it with the live scroll position while the
                    // dialog shows.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The menu item id is the list position, because onCreateItemContextMenu adds entries with the
     * index as item id. The group id chooses the action. Group 6 opens track info. Groups 1 to 3
     * set a sound through the settings and storage permission steps. Group 4 shares. Groups 11 to
     * 19 start, queue, cancel or clear cache downloads, play, pause or stop tracks. Every listed
     * group counts as handled even when its option flag is off. An unknown group falls through to
     * super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();
        // Position -1 skips all cases and lets super handle the item.
        if (position != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1 : {
                        // API 23 and up may first need the write-settings grant.
                        // handleSettingsPermission stores the choice and continues into
                        // handleStorageAction once onActivityResult confirms the grant.
                        if (showRingtoneOption) {
                                if (!canWriteSettings()) {
                                    handleSettingsPermission(1, position);
                                } else {
                                    handleStorageAction(1, position);
                                }
                        }
                        handled = true;
                        break;
                    }
                    case 2 : {
                        if (showNotificationOption) {
                                if (!canWriteSettings()) {
                                    handleSettingsPermission(2, position);
                                } else {
                                    handleStorageAction(2, position);
                                }
                        }
                        handled = true;
                        break;
                    }
                    case 3 : {
                        if (showAlarmOption) {
                                if (!canWriteSettings()) {
                                    handleSettingsPermission(3, position);
                                } else {
                                    handleStorageAction(3, position);
                                }
                        }
                        handled = true;
                        break;
                    }
                    case 4: {
                        if (showShareOption) {
                            Intent share = null;
                            if (playlist == null) {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            } else {
                                AudioItem audio = playlist.getItem(position);
                                if (audio != null) {
                                    // describeItem builds the share text for the pressed row
                                    // rather than for the service's current track, unlike the
                                    // toolbar share action.
                                    String message = describeItem(audio);
                                    if (message.length() == 0) {
                                        message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                    }
                                    share = new Intent(android.content.Intent.ACTION_SEND);
                                    share.setType("text/plain");
                                    share.putExtra(Intent.EXTRA_TEXT, message);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            if (share != null) {
                                startActivity(share);
                            }
                        }
                        handled = true;
                        break;
                    }
                    case 11 : {
                        boolean canCache = false;
                        AudioItem audioItem = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            // Only downloadable items that are not live streams may be cached.
                            canCache = audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream();

                        }
                        if (canCache) {
                            // Separate request codes from RequestCodes.next keep the load and play
                            // PendingIntents distinct, since PendingIntents that match on intent
                            // and request code would be reused.
                            int pendingIntentId = RequestCodes.next();
                            // The play intent is fired once the download has finished.
                            Playlist playlistNow = playlist;
                            String title = audioItem.title;
                            // The play intent carries everything the service needs to play this
                            // row later: track index, player type, playlist id, manager prefix and
                            // optional title. It also carries a pending load intent for this
                            // activity's playlist file.
                            Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                            if (playlistNow != null) {
                                playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", playlistNow.id);
                            }
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", Radio252358_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio252358_PlaylistManager.createLoadIntent(this, "Radio252358_playlist.json");
                            PendingIntent loadOnActivity = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT", loadOnActivity);
                            // Now create the pending intent, and start caching.
                            PendingIntent pending = PendingIntent.getService(this, pendingIntentId, playIntent, 0);
                            if (pending != null) {
                                if (cacheService != null) {
                                    // A bound cache service is called directly. Otherwise the same
                                    // download, with auto-play and the pending play intent, is
                                    // requested by starting AudioCacheService with the DOWNLOAD
                                    // action.
                                    cacheService.startDownload(audioItem.uri, false, true, pending);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", pending);
                                    startService(cacheIntent);
                                }
                                String analyticsEvent = getAnalyticsEvent();
                                String analyticsTitle = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                        handled = true;
                        break;
                    }
                    // Same download path as group 11, but with auto-play off and no play intent.
                    case 12 : {
                        AudioItem audioItem = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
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
                        handled = true;
                        break;
                    }
                    // Cancelling needs the bound cache service. There is no intent path for it.
                    case 13 : {
                        AudioItem audioItem = null;
                        if (playlist != null && cacheService != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        handled = true;
                        break;
                    }
                    // Groups 14 and 15 both play the pressed row.
                    case 14 : {
                        playTrack(position);
                        String analyticsEvent = getAnalyticsEvent();
                        String title = getActivityTitleForAnalytics();
                        handled = true;
                        break;
                    }
                    case 15 : {
                        playTrack(position);
                        String analyticsEvent = getAnalyticsEvent();
                        String title = getActivityTitleForAnalytics();
                        handled = true;
                        break;
                    }
                    // Pause is sent only when the service holds this playlist and the pressed row
                    // is its current track. Any other row leaves playback alone.
                    case 16 : {
                        if (audioService != null && playlist != null) {
                            Playlist serviceList = audioService.getPlaylist();
                            boolean isCurrent = playlist.isSamePlaylist(serviceList);
                            if (isCurrent && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(serviceIntent);
                            }
                        }
                        handled = true;
                        break;
                    }
                    // Stop follows the same rule as pause: same playlist in the service and the
                    // pressed row current.
                    case 17 : {
                        if (audioService != null && playlist != null) {
                            Playlist serviceList = audioService.getPlaylist();
                            boolean isCurrent = playlist.isSamePlaylist(serviceList);
                            if (isCurrent && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(serviceIntent);
                            }
                        }
                        handled = true;
                        break;
                    }
                    // For the row currently playing from this list, playback is stopped first and
                    // then the cached size is zeroed. Any other row only has its cached size
                    // zeroed, which needs the bound cache service. Either way the adapter is told
                    // to redraw.
                    case 18: {
                        if (audioService != null && playlist != null) {
                            boolean cleared = false;
                            Playlist serviceList = audioService.getPlaylist();
                            boolean isCurrent = playlist.isSamePlaylist(serviceList);
                            if (isCurrent && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();
                                if (cacheService != null) {
                                    cacheService.setSize(playlist.getUri(position), 0);
                                }
                                cleared = true;
                            } else if (cacheService != null) {
                                cacheService.setSize(playlist.getUri(position), 0);
                                cleared = true;
                            }
                            if (cleared) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        handled = true;
                        break;
                    }
                    // Deletes the cache entry, directly when the cache service is bound, otherwise
                    // through a DELETE intent.
                    case 19: {
                        AudioItem audioItem = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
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
                        handled = true;
                        break;
                    }
                }
            } else {
                // Group 6: recording infoTrack before showDialog(3) lets onPrepareDialog for
                // dialog 3 start the fetch for this item.
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(position);
                    if (audio != null) {
                        infoTrack = audio;
                        showDialog(3);
                    }
                }
                handled = true;
            }
        }
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Setup order: inflate the control bar and hook up its buttons, prepare the RecyclerView,
     * restore saved state, read the launch intent's auto-play track on a fresh start, pick a
     * playlist source, then set up audio, the ad, rotation and theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252358_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout file.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row content changes do not change the RecyclerView's size, so it can skip relayout of
        // itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // showingInfo is true when dialog 2 was open or an info fetch was pending before
        // recreation. It changes the maximum playlist age passed to loadPlaylist below.
        boolean showingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingInfo = showingTrackInfo;
            lastFailedHtml = savedInstanceState.getString("LastBad7Html");
            infoTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (infoTrack != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the previous title back before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Read only on a fresh launch, so recreating the activity after rotation does not replay
        // the launch auto-play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // Does not start a second load if the manager is already loading. An expandable list is
        // loaded asynchronously through the manager, with a maximum age of 0 when a dialog is
        // being restored and otherwise 86400000 ms (24 × 60 × 60 × 1000, one day), and arrives by
        // broadcast. A plain list is built here from the resource arrays and shown at once.
        if (!Radio252358_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio252358_track_types, R.array.Radio252358_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || showingInfo ? 0 : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio252358/radio_playlist_19";
                expander = expander.fromResources(this, R.array.Radio252358_track_files,
                    R.array.Radio252358_track_titles,
                    R.array.Radio252358_track_descriptions,
                    R.array.Radio252358_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Both playlist and audioService are still null at this point, so getPlaylistMode
                // yields SEQUENTIAL.
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // A load is already in progress, for example after rotation. Only the first launch
            // recomputes the expandable flags, since a restored instance already has them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio252358_track_types, R.array.Radio252358_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio252358_PlaylistManager.isExpanding(this)) {
                // Turn the progress indicator on, and let this get turned off by the broadcast receiver.
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        applyThemeColor(-1);
    }

    /**
     * Dialog 2 is built once around trackInfoView; its text is filled in onPrepareDialog on every
     * show. Its OK and cancel both clear showingTrackInfo so it is not restored. Dialog 3 is an
     * indeterminate progress dialog whose cancel stops the running info task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title)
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
                });
            dialog = builder.create();
            break;
        case 3:
            final ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling only acts while a task exists. removeDialog drops the cached
                    // dialog so the next showDialog(3) builds it fresh and onPrepareDialog starts
                    // a new fetch.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        infoTrack = null;
                        removeDialog(3);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * The share item is pinned to the toolbar. The refresh item is kept only when
     * needRefreshAction is set; it is then stored in refreshItem, and a progress request made
     * before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The service is unbound in onStop; here the reference is dropped and any info task is
     * cancelled so its callback does not reach a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position and re-expands the playlist from resources. Repeat items
     * need a playlist. The shuffle items leave handled false, so super.onOptionsItemSelected also
     * sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                saveListPosition();
                loadPlaylistFromResources();
                String analyticsEvent = getAnalyticsEvent();
                String title = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // The share text comes from the first available of three sources. First is the
            // service's now-playing text, unless it is no_track, with the uri appended for a
            // remote item. Next is the activity list's current item through describeItem. Last is
            // the app name inside listening_to.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null  && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(share);
                handled = true;
                break;
            }
            // Stop reaches the service as an intent with its stop action rather than as a direct
            // call.
            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            }
            default: {
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Saves the list scroll position, player state and current track whenever the activity leaves
     * the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs before every show of a dialog. For dialog 2 each section's heading, divider line and
     * text are shown together when the field has text and hidden together when it is empty. For
     * dialog 3 it starts the fetch, which also happens when the dialog is restored after
     * recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title = trackInfoTitle;
                        // A null or empty title shows the track_has_no_title string instead.
                        if (title == null || title.length() <= 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(title);
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView  = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView    = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView    = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView    = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView    = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView    = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView    = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the restored
                            // offset can be reached.
                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: {
                // A null infoTrack ends in the final else, which removes the progress dialog.
                final AudioItem item = infoTrack;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream whose last fetch failed is not fetched again; it gets
                        // StreamStats.empty() straight away, which shows only title and
                        // description.
                        if (hasNewHtml(item.uri)) {
                            infoTrack = item;
StreamInfoTask2.DownloadListener2 listener = new StreamInfoTask2.DownloadListener2() {
                                @Override
                                public void onStreamStats(StreamStats stats) {
                                    showTrackInfo(item, stats);
                                }

                                @Override
                                public void onError(String uri, int code) {
                                    // Only IO and parse errors mark the uri as failed. Other error
                                    // codes leave it eligible for another attempt.
                                    if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE) {
                                        lastFailedHtml = uri;
                                    }
                                    infoTask = null;
                                    infoTrack = null;
                                    removeDialog(3);
                                    Toast.makeText(Radio252358.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            };
                            StreamInfoTask2 task = new StreamInfoTask2(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamStats.empty());
                        }
                    } else {
                        infoTrack = item;
TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        // Assets are read from the APK through an AssetFileDescriptor. Any other
                        // item is read by StreamInfoTask from its uri.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                String path = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    // The playlist folder prefixes the asset path. Example: folder
                                    // "radio" and uri "a.mp3" open "radio/a.mp3".
                                    path = assetFolder + "/" + path;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                infoTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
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
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Records that a configuration change is retaining this instance. onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys written here match those read in onCreate. The dialog 2 scroll offset is read from the
     * live view only while that dialog shows; otherwise the last stored offset is kept in the
     * field.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (infoTrack != null) {
            outState.putParcelable("GettingTrackInfo", infoTrack);
        }
        outState.putString("LastBad7Html", lastFailedHtml);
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with the START action and BIND_AUTO_CREATE unless bound or already
     * binding. Each of the three local receivers is registered only if not already present.
     * updateNowPlaying shows nothing until the connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceStarting) {
                serviceStarting = true;
                Intent intent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252358.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252358.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252358.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252358.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateNowPlaying();
    }

    /**
     * Reverses onStart. An expandable playlist is saved unless the manager is already saving. The
     * cache sync and the blinker stop, the service is unbound, and the receivers are unregistered.
     * The progress callback is removed and cached views are dropped so they are looked up again on
     * return.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio252358_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (blinker != null) {
            blinker.stop();
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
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
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Play hands this activity's list to the service and plays its current index, or 0 without a
     * list. Previous and next go through the service only when it holds this playlist; otherwise
     * they just move the local current index and redraw the list. Shuffle toggles. Repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", index);
                    serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    String analyticsEvent = getAnalyticsEvent();
                    String title = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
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
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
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
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the first press turns on
                // single-track repeat.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * A negative index, such as a row with no valid position, is ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        String analyticsEvent = getAnalyticsEvent();
        String title = getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the row index as its item id, which onContextItemSelected reads back as the
     * position. Groups: 6 track info (only with an item), 1 ringtone (also needs phone hardware),
     * 2 notification, 3 alarm, 4 share. Nothing is added for an invalid index.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasPhoneHardware()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the static checker shared by all instances of this activity.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by handleSettingsPermission. The
        // grant is checked again because the screen returns no useful result code. Without it the
        // pending choice is dropped; with it the storage step continues.
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                pendingType = -1;
                pendingIndex = -1;
            } else if (pendingType != -1 && pendingIndex != -1) {
                handleStorageAction(pendingType, pendingIndex);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request codes 1 to 3 are the sound types that handleStorageAction used. A grant sets the
     * sound for pendingIndex. The pending choice is cleared afterwards in every case, including
     * denial and unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int [] grantResults) {
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(pendingIndex, ringtoneType);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int notificationType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(pendingIndex, notificationType);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int alarmType = RingtoneManager.TYPE_ALARM;
                    setAsSound(pendingIndex, alarmType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Only expandable playlists are reloaded. The manager's saved status picks the action:
     * EXPANDED re-expands from resources, and SAVED reloads the file with a maximum age of one
     * day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio252358_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252358_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    // Analytics util.
    private static String getAnalyticsEvent() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private boolean hasPhoneHardware() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone hardware; only PHONE_TYPE_NONE means
        // none.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, then restores the
     * scroll position. With a service, autoPlayTrack is played when the service is stopped, or
     * when it is paused on a different playlist; a playing service is left alone. The track is
     * consumed either way. Example: the service is paused on this same playlist and autoPlayTrack
     * is 2, so nothing plays and autoPlayTrack becomes -1. pendingAutoPlay follows the same rules
     * with index 0.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252358));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    Playlist serviceList = audioService.getPlaylist();
                    boolean isCurrent = playlist.isSamePlaylist(serviceList);
                    if (audioService.isStopped()) {
                        playTrack(autoPlayTrack);
                    } else if (audioService.isPaused()) {
                        if (!isCurrent) {
                            playTrack(autoPlayTrack);
                        }
                    }
                    autoPlayTrack = -1;
                } else if (pendingAutoPlay) {
                    Playlist serviceList = audioService.getPlaylist();
                    boolean isCurrent = playlist.isSamePlaylist(serviceList);
                    if (audioService.isStopped()) {
                        playTrack(0);
                    } else if (audioService.isPaused()) {
                        if (!isCurrent) {
                            playTrack(0);
                        }
                    }
                } else {
                    return;
                }
                pendingAutoPlay = false;
            }
        }
    }

    // Carries the current track and playback state of the service's list over to the given list,
    // then hands that list to the service.
    private void syncPlaylistWithService(Playlist target) {
        // Three cases apply when the service already has a list. If that list equals the
        // activity's current one, only the player state is copied. If it is a different object for
        // the same playlist, its current track is carried over. If it is another playlist, the
        // method returns and the service keeps its list. Example: the service list's index 4 no
        // longer holds the service's current item, but that item's uri is found at 2 in target, so
        // target's current index becomes 2.
        if (audioService != null && target != null) {
            Playlist source = audioService.getPlaylist();
            if (source != null) {
                Playlist.prepare();
                if (!source.equals(playlist)) {
                    if (!source.isSamePlaylist(target)) {
                        return;
                    }
                    int position = source.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(source.getItem(position), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        position = audioItem != null ? target.indexOf(audioItem) : -1;
                        if (position == -1 && audioItem != null) {
                            position = target.indexOfUri(audioItem.uri);
                        }
                    }
                    if (target.isValidIndex(position)) {
                        target.setCurrentIndex(position);
                    }
                }
                target.playerState = audioService.getState();
            }
            audioService.setPlaylist(target);
            audioService.playerType = 3;
        }
    }

    private void setTrackTitle(String title) {
        // Stored so the title survives recreation through instance state.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Activity.getPreferences uses a file private to this activity. With no saved value the list
     * scrolls to 0.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example an empty list, and is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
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
     * The current index is moved even if nothing can be played. Playing needs both an adapter item
     * and a service reference. Nulling trackTitleView makes updateNowPlaying reload the title from
     * the service. If the connection has dropped, the play intent is used to bind again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * True only when the service's list is the same playlist as this activity's.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isCurrent = false;
        if (audioService != null && playlist != null) {
            isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return isCurrent;
    }

    /**
     * Priority: the activity's playlist, then the service's mode, then SEQUENTIAL.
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

    private SharedPreferences getSettingsPreferences() {
        // Shared preferences under the AudioActivity name, holding PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The list reaches the manager through setSharedPlaylist rather than the intent, so it must be
     * set before startService.
     */
    private void savePlaylist()  {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252358.PlaylistManager.action.SAVE", null, this, Radio252358_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252358_playlist.json");
        Radio252358_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Without the menu item yet, the request is remembered in progressWhenReady and acted on in
     * onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears a deferred request, so a menu built later starts without progress.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * A toolbar color of -1 leaves the control bar background unchanged. itemColor goes to
     * applyThemeColor, where -1 also means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int itemColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlView = (LinearLayout)findViewById(R.id.music_controls);
            if (controlView != null) {
                controlView.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(itemColor);
    }

    /**
     * Acts only when the service holds this playlist. The title is reloaded only when no title
     * view is cached, as after playTrack or onStop. A position of -1 shows 0:00. While playing,
     * progressUpdater is rescheduled one second out, with any earlier post removed first so only
     * one chain runs.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                String newPositionString = "0:00";
                if (currentPosition != -1) {
                    newPositionString = TimeFormatter.format(currentPosition);
                }
                setTimeText(newPositionString);
                // If it's playing, keep the elapsed time updated.
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing and the service
     * holds this playlist.
     */
    private void updatePlayControls(boolean playing) {
        boolean canPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (canPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (canPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refreshes the elapsed time, and the seek bar when present, then posts itself again one
     * second later while the service keeps playing. The chain ends once playback stops. A position
     * of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int duration = audioService.getPosition();
                    if (duration != -1) {
                        seekBar.setProgress(duration);
                        setTimeText(TimeFormatter.format(duration));
                    } else {
                        seekBar.setProgress(duration);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int duration = audioService.getPosition();
                    if (duration != -1) {
                        setTimeText(TimeFormatter.format(duration));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. The latter makes
     * PlaylistManagerReceiver expand the list from resources instead.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252358.PlaylistManager.action.LOAD", null, this, Radio252358_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252358_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The expander is not given the resource arrays here; the manager receives their ids and
     * expands them, saving the result to the playlist file because SAVE_AFTER_EXPANDING is true.
     * The progress indicator runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void loadPlaylistFromResources() {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252358.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio252358_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio252358/radio_playlist_19";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist expanded = expander.build();

        Radio252358_PlaylistManager.setSharedPlaylist(expanded);

        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio252358_track_files);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio252358_track_titles);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio252358_track_descriptions);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio252358_track_types);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252358_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    private boolean hasNewHtml(String newHtml) {
        // Null is never new. Example: with lastFailedHtml "s", the uri "s" returns false and any
        // other uri returns true.
        return newHtml != null && !newHtml.equals(lastFailedHtml);
    }

    /**
     * Reconciles cache entries for every track with the files on disk and with the player, off the
     * main thread. owner has no constructor argument, so it must be set before execute. Looping
     * stops early when the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask< Object, Void, Object > {

        Radio252358 owner;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changed = false;
            if (owner.playlist != null && owner.cacheService != null) {
                // When cache checking is off, needsDownload stays true below. Example: with
                // checkOnCards false, every uncached DOWNLOADED entry is reset to NONE and every
                // cached entry loses its cached flag.
                boolean checkOnCards   = CacheSettings.isCacheEnabled();
                boolean startDownloads = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean isCurrent = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentTrack = isCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem toCheck = owner.playlist.getItem(i);
                        if (toCheck != null) {
                            String uri = toCheck.uri;
                            boolean isPlaying = toCheck.isSameAs(currentTrack);
                            if (owner.cacheService.hasEntry(uri)) {
                                CacheItem item = owner.cacheService.getItem(uri);
                                // An uncached entry marked DOWNLOADED is flagged cached when its
                                // file exists, otherwise reset to NONE. A cached entry whose file
                                // is missing loses the flag.
                                if (!item.cached) {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean needsDownload = true;
                                        if (checkOnCards && owner.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                            String path = owner.cacheService.getCachePath(item.fileName);
                                            if (new java.io.File(path).exists()) {
                                                needsDownload = false;
                                            }
                                        }
                                        if (needsDownload) {
                                            owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                            changed = true;
                                        } else {
                                            owner.cacheService.setFlag(uri, true);
                                            changed = true;
                                        }
                                    }
                                } else {
                                    boolean needsDownload = true;
                                    if (checkOnCards && owner.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                        String path = owner.cacheService.getCachePath(item.fileName);
                                        java.io.File file = new java.io.File(path);
                                        if (file.exists()) {
                                            needsDownload = false;
                                        }
                                    }
                                    if (needsDownload) {
                                        owner.cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState1 = item.state;
                                // Queued entries start downloading only when auto-download is
                                // enabled and the track is downloadable and not a live stream.
                                if (startDownloads && (cacheState1 == CacheItem.CacheState.QUEUED)) {
                                    if (toCheck.isDownloadable() && !toCheck.type.isLiveStream()) {
                                        owner.cacheService.download(toCheck.uri);
                                    }
                                } else if ((cacheState1 == CacheItem.CacheState.PLAYING || cacheState1 == CacheItem.CacheState.STREAMING) && !isCurrent) {
                                    // Fix an item that says it's still playing but isn't.
                                    owner.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                } else if ((cacheState1 == CacheItem.CacheState.PLAYING || cacheState1 == CacheItem.CacheState.STREAMING) && !isPlaying) {
                                    owner.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // A stopped player maps to NONE, which is not written, so the state
                            // set by the checks above is kept.
                            if (isCurrent && isPlaying) {
                                CacheItem.CacheState cacheState1;
                                // It's the track in the audio player, so mirror the player's state in the cache.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        cacheState1 = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState1 = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    cacheState1 = CacheItem.CacheState.PAUSED;
                                } else {
                                    cacheState1 = CacheItem.CacheState.NONE;
                                }
                                if (cacheState1 != CacheItem.CacheState.NONE) {
                                    owner.cacheService.setState(uri, cacheState1);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the disk reconciliation runs and player
                    // states are left untouched.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem toCheck = owner.playlist.getItem(i);
                        if (toCheck != null) {
                            String uri = toCheck.uri;
                            if (owner.cacheService.hasEntry(uri)) {
                                CacheItem item = owner.cacheService.getItem(uri);
                                if (!item.cached) {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean needsDownload = true;
                                        if (checkOnCards && owner.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                            String path = owner.cacheService.getCachePath(item.fileName);
                                            if (new java.io.File(path).exists()) {
                                                needsDownload = false;
                                            }
                                        }
                                        if (needsDownload) {
                                            owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                            changed = true;
                                        } else {
                                            owner.cacheService.setFlag(uri, true);
                                            changed = true;
                                        }
                                    }
                                } else {
                                    boolean needsDownload = true;
                                    if (checkOnCards && owner.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                        String path = owner.cacheService.getCachePath(item.fileName);
                                        java.io.File file = new java.io.File(path);
                                        if (file.exists()) {
                                            needsDownload = false;
                                        }
                                    }
                                    if (needsDownload) {
                                        owner.cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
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
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only if the task was not cancelled and at least one entry
            // changed.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isCurrent is worked out before playlist is replaced, against the old list. A service
            // with no list counts as current. Repeat is kept from the old list (OFF without one),
            // and the loaded list is saved again after syncing.
            if ("com.mivorio.dev542436.app514676.Radio252358.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist was loaded. Set the audio service to use it.
                boolean isCurrent = false;
                // isCurrent can be true only when audioService is set, so the later isCurrent
                // branch always has a service to use.
                if (audioService != null) {
                    Playlist playlistService = audioService.getPlaylist();
                    isCurrent = playlistService == null || playlistService.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio252358_PlaylistManager.getSharedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    // Saving rewrites the playlist file with the modes and current track just
                    // applied.
                    savePlaylist();
                    if  (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();

                    // If there is a blinker, it should be blinking if we're paused
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev542436.app514676.Radio252358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the list is expanded from resources, which later
                // answers with PLAYLIST_EXPANDED.
                loadPlaylistFromResources();
            } else if ("com.mivorio.dev542436.app514676.Radio252358.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as PLAYLIST_LOADED without a save here, since the expand request
                // already asked the manager to save after expanding.
                boolean isCurrent = false;
                if (audioService != null) {
                    Playlist playlistService = audioService.getPlaylist();
                    isCurrent = playlistService == null || playlistService.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expanded = Radio252358_PlaylistManager.getSharedPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    if  (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Turn the progress indicator off now.
                stopRefreshProgress();
            } else if ("com.mivorio.dev542436.app514676.Radio252358.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do here
            } else if ("com.mivorio.dev542436.app514676.Radio252358.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING is acted on.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is dropped unless the service holds this playlist, so another list's
            // playback never touches these controls.
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // Ignore broadcasts while the service is not playing this playlist.
                return;
            }
            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
                // The state travels as the enum constant's name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Stopped: {
                        // Looked up again here because onStop drops the cached seek bar.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayControls(false);
                        // If there is a blinker, it should turn off and be visible
                        if (timeCurrentView != null && blinker != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Stopping blanks the title unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            // Preparing shows the pause control before audio starts, so a second
                            // tap pauses rather than starting again.
                            statusText = audioService.getNowPlayingText();
                            setTrackTitle(statusText);
                        }
                        updatePlayControls(true);
                        // If there is a blinker, it should turn off and be visible
                        if (timeCurrentView != null && blinker != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        // updateNowPlaying restarts the once-a-second progress updates.
                        updateNowPlaying();
                        updatePlayControls(true);
                        // If there is a blinker, it should turn off and be visible
                        if (timeCurrentView != null && blinker != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayControls(false);
                        // If there is a blinker, it should start blinking
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the rows so they reflect the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0 and shows 0:00.
                    int duration = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(duration);
                    setTimeText(TimeFormatter.format(duration));
                } else {
                    int duration = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(duration));
                }
            } else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. With the service stopped, any other text is blanked
                // unless the title already reads no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // If the service is stopped and the status text is not the "no track" text, blank it.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
                // Errors replace the title text. A broadcast without a message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }

        }
    }
}
