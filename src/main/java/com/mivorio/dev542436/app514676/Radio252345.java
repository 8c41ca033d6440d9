/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService. The playlist is either built at once from resource arrays or
 * loaded and expanded by Radio252345_PlaylistManager running as a service; its results come back
 * as local broadcasts that PlaylistManagerReceiver applies. AudioServiceReceiver updates the
 * title, time, buttons and list from player broadcasts, but only while the service is playing this
 * activity's playlist. onStart binds the player and registers the receivers, and onStop undoes
 * both and saves an expandable playlist. Context menu actions (track info, ringtone, share,
 * download) pass through permission checks and dialogs, and track info is fetched in a background
 * task behind a progress dialog.
 */
package com.mivorio.dev542436.app514676;

import android.support.v4.content.ContextCompat;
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
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * row-context-menu listener, so every user action in the list and the control bar arrives at a
 * method of this class.
 */
public class Radio252345 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * Group ids for context menu entries. onContextItemSelected switches on the group and reads the
   * item id back as the playlist position. Groups 1 to 3 equal the type codes that
   * setRingtoneWithPermission takes, and those codes are also the permission request codes matched
   * in onRequestPermissionsResult, so these values must stay in step with those switches.
   */
  private static final int MI_GROUP_RINGTONE = 1;
  private static final int MI_GROUP_NOTIFICATION = 2;
  private static final int MI_GROUP_ALARM = 3;
  private static final int MI_GROUP_SHARE = 4;
  private static final int MI_GROUP_TRACK_INFO = 6;

  /**
   * Download and playback groups that onContextItemSelected handles; each acts on the row whose
   * position is carried in the item id.
   */
  private static final int MI_GROUP_DOWNLOAD_AND_PLAY = 11;
  private static final int MI_GROUP_DOWNLOAD = 12;
  private static final int MI_GROUP_CANCEL_DOWNLOAD = 13;
  private static final int MI_GROUP_PLAY_SELECTED = 14;
  private static final int MI_GROUP_PLAY_CACHED = 15;
  private static final int MI_GROUP_PAUSE = 16;
  private static final int MI_GROUP_STOP = 17;
  private static final int MI_GROUP_REMOVE_DOWNLOAD = 18;
  private static final int MI_GROUP_DELETE_DOWNLOAD = 19;

  /**
   * Request code for the system write-settings screen; onActivityResult matches on it to resume a
   * pending ringtone request.
   */
  private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

  /**
   * Dialog ids for showDialog. Showing the progress dialog makes onPrepareDialog start the fetch,
   * and the fetch result then opens the info dialog, whose content comes from the trackInfo
   * fields.
   */
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_TRACK_INFO_PROGRESS = 3;

  private static boolean enabled = true;
  /**
   * Static, so one checker is shared by all instances of this activity; isParentReachable queries
   * it.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  private int toolbarColor;
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Background task that reconciles cache entries with files and player state; onStop cancels it
   * and clears the reference.
   */
  private Radio252345.CacheSyncTask cacheTask;
  /**
   * Content view of the track info dialog, inflated in onCreateDialog and reused by
   * onPrepareDialog and onSaveInstanceState to fill fields and read the scroll offset.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the info dialog; saved while the dialog shows, reset to 0 for each newly
   * fetched track, and applied after layout in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are the dialog's content as filled by setTrackInfo; onSaveInstanceState
   * writes them and onCreate reads them back, so a recreated activity can show the same dialog
   * without fetching again.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched; non-null while the progress dialog is working, and saved so
   * a recreated activity can redo the fetch.
   */
  AudioItem trackInfoItem;
  /**
   * Running info fetch; cancelled when the progress dialog is cancelled or the activity is
   * destroyed.
   */
  TrackInfoTask infoTask;
  /**
   * Uri of the last live stream whose info fetch failed with an IO or parse error. Volatile
   * because the fetch error callback writes it and the UI thread reads it. A later request for the
   * same uri skips the network and shows empty stats.
   */
  volatile String lastBadHtml;
  private boolean playlistExpandable;
  /**
   * When true, the first track plays as soon as both the playlist and the service are ready;
   * onCreate always sets it to false.
   */
  private boolean autoPlayPending;
  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Set when refresh progress is requested before the options menu exists; onCreateOptionsMenu
   * replays the request once the refresh item is found.
   */
  private boolean startProgressPending;
  /**
   * Whether the options menu keeps the refresh item; it follows playlistExpandable.
   */
  private boolean needRefreshAction;
  /**
   * True from the moment a fetched track info is shown until its dialog is confirmed or cancelled;
   * it decides whether onPrepareDialog fills the dialog and whether the scroll offset is saved.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private TrackInfoLoader trackInfoLoader;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * -1 means not yet resolved; onCreate replaces it with the app's accent color, which is later
   * passed to AppInfo.getAppName for share text.
   */
  int defaultColor = -1;
  /**
   * Ringtone type (1 to 3) and track index carried across permission dialogs and system screens;
   * -1 in both means nothing pending, and every path that finishes or abandons the request resets
   * both together.
   */
  private int pendingRingtoneType = -1;
  private int pendingTrackIndex = -1;
  private PlayerType sourceType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Starting value until applyThemeColors resolves a color from the toolbar theme or swatch.
   */
  private int textColor = -536870913;
  private int accentTextColor = -536870913;
  /**
   * serviceBound is set only when the connection callback runs; bindRequested stops onStart from
   * binding a second time while a bind is still in flight. onStop clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * Flags that decide which context menu entries are added and whether onContextItemSelected acts
   * on them; as set here, only share is on.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareActionVisible = true;
  /**
   * Next visibility the blink timer applies to the time view; it flips on every tick.
   */
  private boolean blinkVisible = false;
  /**
   * Created while the activity is constructed on the main thread, so runnables posted to it run on
   * the UI thread even when posted from a task callback.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
   * onServiceConnected and refreshPlaylistView finds both playlist and service ready first plays
   * it, then resets it so it is played only once.
   */
  private int autoPlayTrack = -1;

  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(final ComponentName className, final IBinder binder) {
      // The binder wraps a reference to the service that can yield null; the later null checks on
      // audioService cover that case.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;

      // Syncing comes first so title, time and buttons reflect the service before any playlist is
      // replaced or playback started.
      syncPlayerState();

      if (audioService != null && isPlayingThisPlaylist()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      // Reconciles playlists: if the service already holds a non-empty playlist that is the same
      // as this one, its instance is adopted so the list shows the service's current index and
      // state; if the service holds none or an empty one, this playlist is handed over; a
      // different non-empty playlist in the service is left alone.
      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();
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
        // A specific autoplay track wins over autoPlayPending, and both are cleared so
        // refreshPlaylistView does not start playback again.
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
    public final void onServiceDisconnected(final ComponentName className) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(final ComponentName className, final IBinder binder) {
      // Marks the cache service bound, then preloads one cache data file before switching to this
      // activity's own file, in that order.
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      cacheService.preload("audio_cache.dat");
      cacheService.switchTo("Radio252345_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(final ComponentName className) {
      cacheBound = false;
      // The track info loader is dropped when the cache service goes away.
      trackInfoLoader = null;
    }
  };

  // toggles the time display while playback is paused
  private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      // The time view may be absent before the controls are looked up, in which case the tick does
      // nothing.
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Refreshes the seek bar and time once a second. It reposts itself only while the service
   * reports playing, so the loop ends on its own at pause or stop; syncPlayerState removes any
   * pending copy before posting so two loops never run at once. A position of -1 means the service
   * has no position and is shown as "0:00".
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int currentPosition = audioService.getPosition();
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setTimeText(TimeFormatter.format(currentPosition));
          } else {
            seekBar.setProgress(currentPosition);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
          return;
        }
        // Without a seek bar only the time text changes, and the next tick is posted on the time
        // view.
        int currentPosition = audioService.getPosition();
        if (currentPosition != -1) {
          setTimeText(TimeFormatter.format(currentPosition));
        } else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          currentTimeView.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Builds share text from an item's tags. With title "Song", artist "A" and year "1999" it gives
   * "Song (A, 1999)"; with only album "B" and year it gives "Song (B, 1999)"; with only the year,
   * "Song (1999)"; with no tags, just "Song". A remote item gets its uri appended after a space.
   * An item without a title falls back to its uri. The result always passes through the
   * listening_to format string, so a null item gives that string with empty text.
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
          } else if (!hasAlbum) {
            if (hasYear) {
              details = details + year;
            }
          } else {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        // For a remote item the uri follows the title, separated by a space unless the title is
        // empty.
        text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
      } else {
        String uri = audioItem.uri;
        if (uri != null && uri.length() > 0) {
          text = audioItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Pending type and track are stored first because the permission request completes later in
   * onRequestPermissionsResult, which reads them. If WRITE_EXTERNAL_STORAGE is missing, either an
   * explanation dialog comes first or the permission is requested at once, with the type as
   * request code; those paths return without clearing the pending values. With the permission
   * held, type 1, 2 or 3 maps to the RingtoneManager ringtone, notification or alarm type and the
   * pending values are cleared.
   */
  private void setRingtoneWithPermission(int type, int track) {
    pendingRingtoneType = type;
    pendingTrackIndex = track;

    final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    if (ContextCompat.checkSelfPermission(this,
        permission) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
        showChoiceDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(
                  final DialogInterface dialogInterface,
                  final int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Radio252345.this,
                      new String[] { permission },
                      pendingRingtoneType);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  pendingRingtoneType = -1;
                  pendingTrackIndex = -1;
                  break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(
                  final DialogInterface dialogInterface) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
              }
            });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { permission }, type);
      return;
    }
    switch (type) {
    case 1:
      startSetRingtone(track, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      startSetRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      startSetRingtone(track, RingtoneManager.TYPE_ALARM);
      break;
    default:
      break;
    }
    pendingRingtoneType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing the given age limit
   * in milliseconds. The answer comes back as a PLAYLIST_LOADED broadcast, applied by
   * PlaylistManagerReceiver, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
   */
  private void loadPlaylist(long milliseconds) {
    Intent serviceIntent = new Intent(
        "com.mivorio.dev542436.app514676.Radio252345.PlaylistManager.action.LOAD",
        null, this, Radio252345_PlaylistManager.class);
    serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME",
        "Radio252345_playlist.json");
    serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS",
        milliseconds);
    startService(serviceIntent);
  }

  /**
   * Task state is cleared at once so a second request can start, while dialog work is posted to
   * the handler so it runs on the UI thread whatever thread delivers the result. Inside, the
   * progress dialog is removed before the info dialog is shown, and the scroll resets to the top
   * for the new track.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo info) {
    infoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_TRACK_INFO_PROGRESS);
          setTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isDifferentBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * Applies the shuffle mode to both this playlist and the service's copy, since they can be
   * different objects, and persists its name under PLAYLIST_MODE with a synchronous commit. A null
   * or empty message skips the toast, as the options menu calls do.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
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
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Same pattern as setPlaylistMode for repeat, but the service is updated through setRepeatMode
   * and the value is stored under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getPrefs();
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
   * Stats equal to the StreamStats.empty() instance (a reference comparison) count as no stats.
   * With stats, the title becomes the item title, a blank line, then the stream title. For
   * example, "Radio One", blank line, "Song X". Artist, album and year come from a file's tags, so
   * onPrepareDialog hides those sections for a stream.
   */
  private void setTrackInfo(AudioItem item, TrackInfo info) {
    StreamStats stats = info instanceof StreamStats ? (StreamStats) info : null;
    String shoutcastText;
    if (stats != null && stats != StreamStats.empty()) {
      String newline = System.getProperty("line.separator");
      trackInfoTitle = stats.getSongTitle().length() > 0
          ? item.title + newline + newline + stats.getSongTitle() : item.title;
      // Five lines joined by the platform line separator: online or offline (from a non-zero
      // status), current and unique listeners, peak, maximum and bitrate.
      shoutcastText = new StringBuilder()
          .append(getString(stats.status != 0 ? R.string.metadata_status_online
              : R.string.metadata_status_offline)).append(newline)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(newline)
          .append(getString(R.string.metadata_peak_listeners,
              Integer.valueOf(stats.peakListeners))).append(newline)
          .append(getString(R.string.metadata_max_listeners,
              Integer.valueOf(stats.maxListeners))).append(newline)
          .append(getString(R.string.metadata_bitrate,
              Integer.valueOf(stats.bitrate))).toString();
    } else {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    // A null info leaves artist, album and year empty, which makes onPrepareDialog hide those
    // sections.
    trackInfoArtist = info != null ? info.artist : "";
    trackInfoAlbum = info != null ? info.album : "";
    trackInfoYear = info != null ? info.year : "";
    trackInfoDescription = item.description;
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument; dismissing with
   * back goes to the cancel listener instead, so callers reset their pending state in both places.
   */
  private void showChoiceDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Exactly one of play and pause is visible: pause only when the service is playing this
   * activity's playlist, play otherwise, so playback of another list shows play here. Buttons are
   * looked up lazily because the layout may not have been searched yet.
   */
  private void updatePlayPauseButtons(final boolean playing) {
    boolean showPauseButton = playing && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPauseButton) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPauseButton) {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * False with no cache service or an empty name; otherwise checks that the file exists at the
   * path the cache service gives for the name. CacheSyncTask calls it from its background thread.
   */
  private boolean isCachedFilePresent(String fileName) {
    return cacheService != null && fileName != null && fileName.length() > 0
        && new File(cacheService.getCachePath(fileName)).exists();
  }

  /**
   * True for any non-null uri other than the last one that failed; a null uri gives false.
   */
  private boolean isDifferentBadHtml(String linkUrl) {
    return linkUrl != null && !linkUrl.equals(lastBadHtml);
  }

  /**
   * Used instead of setRingtoneWithPermission when the app cannot modify system settings. OK opens
   * the system screen for this package with request code WRITE_SETTINGS_PERMISSION_REQUEST_CODE,
   * and onActivityResult resumes the stored request from there.
   */
  private void requestWriteSettingsPermission(int type, int track) {
    pendingRingtoneType = type;
    pendingTrackIndex = track;
    showChoiceDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(final DialogInterface dialogInterface,
          final int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE: {
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
          startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
        }
          break;
        case DialogInterface.BUTTON_NEGATIVE:
        default:
          pendingRingtoneType = -1;
          pendingTrackIndex = -1;
          break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(
          final DialogInterface dialogInterface) {
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  // brings the service's playlist in line with a freshly loaded one
  private void syncServicePlaylist(Playlist loadedPlaylist) {
    // If the service is playing some other list, it returns early and leaves the service
    // untouched. If the service's playlist is exactly this activity's current one, the loaded copy
    // is handed over as is. Otherwise the service's current index is kept when its item still
    // matches the service's current item; if not, the current item is located in the loaded
    // playlist, first by item and then by uri. The index is applied only if valid there, and the
    // player state is copied before the handover.
    if (audioService != null && loadedPlaylist != null) {
      Playlist currentServicePlaylist = audioService.getPlaylist();
      if (currentServicePlaylist != null) {
        Playlist.prepare();
        if (!currentServicePlaylist.equals(playlist)) {
          if (!currentServicePlaylist.isSamePlaylist(loadedPlaylist)) {
            return;
          }
          int currentTrackIndex = currentServicePlaylist.getCurrentIndex();
          if (currentTrackIndex == -1
              || !AudioItem.areSame(currentServicePlaylist.getItem(currentTrackIndex),
                  audioService.getCurrentItem())) {
            AudioItem currentAudioItem = audioService.getCurrentItem();
            if (currentAudioItem != null) {
              currentTrackIndex = loadedPlaylist.indexOf(currentAudioItem);
              if (currentTrackIndex == -1) {
                currentTrackIndex = loadedPlaylist.indexOfUri(currentAudioItem.uri);
              }
            } else {
              currentTrackIndex = -1;
            }
          }
          if (loadedPlaylist.isValidIndex(currentTrackIndex)) {
            loadedPlaylist.setCurrentIndex(currentTrackIndex);
          }
        }
        loadedPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(loadedPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * One Toast is reused, so a new message replaces the previous one on screen instead of queuing
   * behind it.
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
   * -1 asks for the text color of the toolbar theme; if that theme attribute is absent, textColor
   * keeps its earlier value. The accent color is derived from the same theme with textColor as its
   * input. Play, pause and stop icons are tinted with SRC_IN, so only their opaque pixels take the
   * color.
   */
  private void applyThemeColors(int color) {
    if (color == -1) {
      int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        this.textColor = color;
      }
    } else {
      this.textColor = color;
    }

    accentTextColor = this.textColor;

    int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      accentTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.textColor);
    }

    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(this.textColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(this.textColor);
    }
    imageView = (ImageView) findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Checks run in this order, each ending with a toast: external storage mounted, a playlist
   * present, a valid index with an item, not a live stream, and for the ringtone type a phone
   * radio. When all pass, SetRingtoneService receives the item, playlist folder and type, and
   * reports back through broadcasts that SetRingtoneReceiver listens for.
   */
  private void startSetRingtone(int trackIndex, int type) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem audioItem;
        if (playlist.isValidIndex(trackIndex)) {
          audioItem = playlist.getItem(trackIndex);
        } else {
          audioItem = null;
        }
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeLabel(type)),
                Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", audioItem);
          intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist,
          Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(
        this,
        getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
        Toast.LENGTH_LONG).show();
  }

  private void setTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * The index is set on the playlist before the service gets it, so the handed-over playlist is
   * already positioned. Nothing happens unless the adapter has an item at that index and the
   * service is known. trackTitleView is cleared so the next syncPlayerState reads the new
   * now-playing text, because that method only sets the title while the view reference is null.
   * When not yet bound, the same intent is used to bind, and onServiceConnected performs the sync.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", index);
      startService(intent);
      trackTitleView = null;
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      syncPlayerState();
    }
  }

  /**
   * statusText keeps the shown text so it can be saved with the instance state and compared with
   * the no_track text by the receivers.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * A missing playlist or repeat mode counts as OFF, so the repeat button cycles from OFF.
   */
  private Playlist.RepeatMode getRepeatMode() {
    return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  /**
   * Only the three RingtoneManager type constants are accepted; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeLabel(int type) {
    final int labelId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        labelId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        labelId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        labelId = R.string.alarm_sound;
        break;
      default: throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(labelId);
  }

  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * A playlist skeleton with this name, automatic loading, the current shuffle mode and repeat off
   * is registered as the manager's current playlist before the service starts. The intent carries
   * the four parallel track resource arrays and the JSON file name, and asks for a save after
   * expanding. Refresh progress is shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
   * hides it.
   */
  private void expandPlaylist() {
    Intent serviceIntent = new Intent(
        "com.mivorio.dev542436.app514676.Radio252345.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Radio252345_PlaylistManager.class);

    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    playlistExpander.name = "Radio252345/radio_playlist_6";
    playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
    playlistExpander.shuffleMode = getShuffleMode();
    playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
    playlistExpander.ownerClassName = getClass().getName();
    Radio252345_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

    serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio252345_track_files);
    serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio252345_track_titles);
    serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio252345_track_descriptions);
    serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio252345_track_types);
    serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME",
        "Radio252345_playlist.json");
    serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);
    startService(serviceIntent);
    showRefreshAction();
  }

  /**
   * Creates the adapter on first call and swaps the playlist afterwards, then restores the saved
   * scroll row. Autoplay needs both playlist and service; it plays only when the service is
   * stopped, or paused on another playlist, because && binds tighter than ||. For example, a
   * service paused on this same list is left paused. autoPlayTrack is cleared even when nothing
   * plays, while autoPlayPending is kept when it was false.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_radio252345));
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
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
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
   * Preference file holding the persisted PLAYLIST_MODE and REPEAT_MODE names.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Priority: this playlist's mode, then the service's mode, then SEQUENTIAL when neither exists.
   */
  private Playlist.ShuffleMode getShuffleMode() {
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
   * Reads the per-activity preference file written by saveListPosition, which is separate from
   * getPrefs; row 0 when nothing is saved.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int savedListIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(savedListIndex);
      }
    }
  }

  /**
   * The first fully visible row is stored; -1, meaning no row is fully visible, is stored as 0 so
   * restoreListPosition scrolls to the top.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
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
   * After stopping the timer the time view is forced visible, so it cannot stay hidden at the
   * point the blink stopped.
   */
  private void stopBlinking() {
    if (timeBlinker != null && currentTimeView != null) {
      timeBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Returns whether the audio service is currently playing this activity's playlist.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Before API 23 apps need no runtime grant to change system settings, so this is always true
   * there.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  /**
   * An unavailable TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on a device
   * without a phone radio, returns false, which hides the ringtone entry and blocks that type in
   * startSetRingtone.
   */
  private boolean hasTelephony() {
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * If the options menu has not been created yet, the request is remembered in
   * startProgressPending, and onCreateOptionsMenu replays it once the refresh item exists.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressPending = false;
    } else {
      startProgressPending = true;
    }
  }

  /**
   * The pending flag is cleared even without a menu item, so a later menu creation shows no
   * progress.
   */
  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressPending = false;
  }

  private void startBlinking() {
    if (timeBlinker != null) {
      timeBlinker.start();
    }
  }

  /**
   * Does nothing unless the service is playing this playlist. The title is read from the service
   * only while the view reference is null, which is the case after onStop or playTrack. The
   * progress loop is removed before reposting so only one runs, and buttons follow the playing
   * state.
   */
  private void syncPlayerState() {
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasCurrentTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int currentPosition = audioService.getPosition();
        setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
        if (audioService.isPlaying() && currentTimeView != null) {
          currentTimeView.removeCallbacks(progressUpdater);
          currentTimeView.postDelayed(progressUpdater, 1000L);
        }
      } else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * The playlist is handed to the manager statically before the service starts, because the intent
   * carries only the file name.
   */
  private void savePlaylist() {
    Intent serviceIntent = new Intent(
        "com.mivorio.dev542436.app514676.Radio252345.PlaylistManager.action.SAVE",
        null, this, Radio252345_PlaylistManager.class);
    serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME",
        "Radio252345_playlist.json");
    Radio252345_PlaylistManager.setCurrentPlaylist(playlist);
    startService(serviceIntent);
  }

  @Override
  public final void onItemClick(int index) {
    // RecyclerView reports NO_POSITION as -1; negative indexes are ignored.
    if (index < 0) {
      return;
    }
    playTrack(index);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    // The item id of each entry is the row position, which onContextItemSelected uses to find the
    // item again. The track info entry needs an item, and the ringtone entry also needs a phone
    // radio.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(MI_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed && hasTelephony()) {
        menu.add(MI_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(MI_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(MI_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(MI_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio252345_activity_title);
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
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onActivityResult(final int requestCode,
      final int resultCode, final Intent data) {
    // Resumes only when both pending values are set; if settings are still not writable, the
    // request is dropped. Other request codes pass straight to the superclass.
    if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
      if (canWriteSettings()) {
        if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
          setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
        }
      } else {
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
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
      if (id == R.id.play) {
        // Play hands this playlist to the service and starts its current index, or index 0 when
        // there is no playlist.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // When the service plays this list, the service moves to the previous track; otherwise
        // only the local cursor moves and the list redraws, without starting playback.
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
          return;
        }
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
          return;
        }
        if (playlist != null) {
          playlist.next(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK, ALL_TRACKS
        // and back to OFF, each with a toast.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          return;
        }
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      } else if (id == R.id.indicator_repeat) {
        switch (getRepeatMode()) {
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

  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    int index = item.getItemId();
    // An id of -1 is not a row position from this menu, so the superclass handles it.
    if (index == -1) {
      return super.onContextItemSelected(item);
    }
    int itemGroup = item.getGroupId();
    // Only the item is remembered here; showing the progress dialog makes onPrepareDialog start
    // the fetch for it.
    if (itemGroup == MI_GROUP_TRACK_INFO) {
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
          trackInfoItem = audioItem;
          showDialog(DIALOG_TRACK_INFO_PROGRESS);
        }
      }
      return true;
    }
    switch (itemGroup) {
    case MI_GROUP_RINGTONE:
      if (ringtoneAllowed) {
        // Settings write access is checked before the storage permission, which
        // setRingtoneWithPermission checks next.
        if (canWriteSettings()) {
          setRingtoneWithPermission(1, index);
        } else {
          requestWriteSettingsPermission(1, index);
        }
      }
      break;
    case MI_GROUP_NOTIFICATION:
      if (notificationAllowed) {
        if (canWriteSettings()) {
          setRingtoneWithPermission(2, index);
        } else {
          requestWriteSettingsPermission(2, index);
        }
      }
      break;
    case MI_GROUP_ALARM:
      if (alarmAllowed) {
        if (canWriteSettings()) {
          setRingtoneWithPermission(3, index);
        } else {
          requestWriteSettingsPermission(3, index);
        }
      }
      break;
    case MI_GROUP_SHARE:
      if (shareAllowed) {
        Intent intent = null;
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            String shareText = buildNowPlayingText(audioItem);
            if (shareText.length() == 0) {
              shareText = getString(R.string.listening_to,
                  AppInfo.getAppName(this, defaultColor));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
        }
        if (intent != null) {
          startActivity(intent);
        }
      }
      break;
    case MI_GROUP_DOWNLOAD_AND_PLAY:
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
          // Each PendingIntent gets a fresh request code from RequestCodes.next(), so the platform
          // creates a new one instead of returning an earlier match that carries old extras. The
          // play intent carries index, player type, playlist id, manager prefix, title and a
          // nested PendingIntent that reloads the playlist.
          final int uniqueId = RequestCodes.next();
          final Playlist currentPlaylist = playlist;
          final String title = audioItem.title;
          Intent playAudioService = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY",
              null, this, AudioService.class);
          playAudioService.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", index);
          playAudioService.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
          if (currentPlaylist != null) {
            playAudioService.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", currentPlaylist.id);
          }
          playAudioService.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX",
              Radio252345_PlaylistManager.getPrefsPrefix());
          if (title != null && !title.isEmpty()) {
            playAudioService.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);
          }
          Intent loadPlaylistService = Radio252345_PlaylistManager.createLoadIntent(this,
              "Radio252345_playlist.json");
          playAudioService.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, RequestCodes.next(), loadPlaylistService, 0));
          final PendingIntent pendingIntent = PendingIntent.getService(this, uniqueId, playAudioService, 0);
          if (pendingIntent != null) {
            // A bound cache service is called directly; otherwise the download is requested by
            // intent with the autoplay flag and the play PendingIntent.
            if (cacheService != null) {
              cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
            } else {
              Intent service = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              service.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
              service.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
              service.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", pendingIntent);
              startService(service);
            }
            getEventName();
            getActivityTitleForAnalytics();
          } else {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    // Same checks as download and play, but without autoplay.
    case MI_GROUP_DOWNLOAD:
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
          if (cacheService == null) {
            Intent service = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
            service.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
            service.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
            startService(service);
          } else {
            cacheService.download(audioItem.uri);
          }
        }
      }
      break;
    case MI_GROUP_CANCEL_DOWNLOAD:
      if (playlist != null && cacheService != null) {
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
          cacheService.cancelDownload(audioItem.uri);
        }
      }
      break;
    case MI_GROUP_PLAY_SELECTED:
    case MI_GROUP_PLAY_CACHED:
      playTrack(index);
      getEventName();
      getActivityTitleForAnalytics();
      break;
    case MI_GROUP_PAUSE:
      // Pause and stop act only when the row is the service's current track on this same playlist.
      if (audioService != null && playlist != null
          && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
      break;
    case MI_GROUP_STOP:
      if (audioService != null && playlist != null
          && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      break;
    case MI_GROUP_REMOVE_DOWNLOAD:
      // The current track of this playlist is stopped before its cache size is set to 0; any other
      // row only has its cache size reset, which needs the cache service. The list redraws only
      // when something changed.
      if (audioService != null && playlist != null) {
        boolean changed = false;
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
    case MI_GROUP_DELETE_DOWNLOAD:
      // Deletion goes to the bound cache service when present, otherwise by DELETE intent to the
      // cache service.
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
          if (cacheService == null) {
            Intent service = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE",
                null, getApplicationContext(), AudioCacheService.class);
            service.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
            startService(service);
          } else {
            cacheService.delete(audioItem.uri);
          }
        }
      }
      break;
    default:
      return super.onContextItemSelected(item);
    }
    return true;
  }

  /** Called when the activity is first created. */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio252345_activity_title);

    // The control bar is inflated from radio_controls; with NO_ID the inflated view keeps the id
    // from its own layout. If inflation yields nothing, the stub is hidden.
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.radio_controls);
      viewStub.setInflatedId(View.NO_ID);
      if (viewStub.inflate() == null) {
        viewStub.setVisibility(View.GONE);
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

    // The layout manager is kept so scroll position can be saved and restored later.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (defaultColor == -1) {
      defaultColor = AppInfo.getAccentColor(this);
    }

    boolean infoRestored = false;

    // Restores dialog and refresh state; the keys must match those written in onSaveInstanceState,
    // including "LastBad7Html" as written.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null)
        infoRestored = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast =
          savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription =
          savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY =
          savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);
      startProgressPending =
          savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction =
          savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    final Intent intent = getIntent();
    // Autoplay is read only on a fresh start, so recreating the activity does not start playback
    // again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // When the manager is not already loading, an expandable playlist is loaded from JSON with a
    // one-day age limit (1000 * 60 * 60 * 24 = 86,400,000 ms), or 0 while a track info dialog is
    // showing or was being fetched. A non-expandable playlist is built at once from the resource
    // arrays and shown.
    if (!Radio252345_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio252345_track_types,
          R.array.Radio252345_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        loadPlaylist((!showingTrackInfo && !infoRestored) ? 1000 * 60 * 60 * 24 : 0);
      } else {
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Radio252345/radio_playlist_6";
        Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(
            this,
            R.array.Radio252345_track_files,
            R.array.Radio252345_track_titles,
            R.array.Radio252345_track_descriptions,
            R.array.Radio252345_track_types);
        resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        resourceExpander.ownerClassName = getClass().getName();
        playlist = resourceExpander.build();
        refreshPlaylistView();
      }
    } else {
      // While the manager is already loading, a fresh start recomputes the flags, a recreated
      // activity keeps its restored ones, and refresh progress is shown if expansion is running.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio252345_track_types, R.array.Radio252345_track_files);
      }
      if (Radio252345_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // Starts with toolbar-theme colors; onToolbarSwatchReady can replace them later.
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(final int id) {
    final Dialog dialog;
    switch (id) {
    case DIALOG_TRACK_INFO:
      // The view is kept in trackInfoView because onPrepareDialog fills it and onSaveInstanceState
      // reads its scroll.
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
              showingTrackInfo = false;
            }
          }).create();
      break;
    case DIALOG_TRACK_INFO_PROGRESS:
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      // Cancelling while a fetch runs stops the task, clears the item and removes the dialog, so
      // the next request builds a new dialog and onPrepareDialog starts a new fetch.
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(final DialogInterface dialogInterface) {
          if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
            trackInfoItem = null;
            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // The share item is pinned to the toolbar when visible and removed otherwise; the second null
    // check inside repeats the first.
    if (shareActionVisible) {
      MenuItem menuItem = menu.findItem(R.id.share);
      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (menuItem != null) {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only for expandable playlists, and a progress request made before
    // the menu existed is replayed now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressPending)
        showRefreshAction();
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /** Called when the activity is being destroyed. */
  @Override
  public void onDestroy() {
    // The info task is cancelled and the service reference dropped so no late callback works with
    // this instance.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean processed;
    switch (item.getItemId()) {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      processed = true;
      break;
    case R.id.refresh:
      // The scroll row is saved first so refreshPlaylistView can restore it after the expanded
      // playlist arrives.
      saveListPosition();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      processed = true;
      break;
    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        processed = true;
        break;
      }
      processed = false;
      break;
    case R.id.repeat_mode_off:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        processed = true;
        break;
      }
      processed = false;
      break;
    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        processed = true;
        break;
      }
      processed = false;
      break;
    case R.id.share: {
      String shareText = "";
      // The service's now-playing text is used unless it equals the no_track text, and a remote
      // item adds its uri after a space; with no current track in the service, the playlist's
      // current item is used; with nothing at all, the app name goes into listening_to.
      if ((audioService != null) && (audioService.hasCurrentTrack())) {
        String text = audioService.getNowPlayingText();
        if (text != null && text.length() > 0
            && !text.equals(getString(R.string.no_track))) {
          shareText = getString(R.string.listening_to, text);
        }
        AudioItem audioItem = audioService.getCurrentItem();
        if ((audioItem != null) && (audioItem.isRemote())) {
          if (shareText.length() > 0) {
            shareText = shareText + " ";
          }
          shareText = shareText + audioItem.uri;
        }
      } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
        shareText = buildNowPlayingText(playlist.getCurrentItem());
      }
      if (shareText.length() == 0) {
        shareText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
      }

      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, shareText);
      startActivity(intent);
      processed = true;
      break;
    }
    // Shuffle entries return false after applying the mode, so the superclass also sees them.
    case R.id.shuffle_mode_off:
      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      processed = false;
      break;
    case R.id.shuffle_mode_on:
      setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
      processed = false;
      break;
    case R.id.stop:
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      processed = true;
      break;
    default:
      processed = false;
      break;
    }
    return processed || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    // The scroll row is saved on every pause so it survives leaving the activity.
    saveListPosition();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_TRACK_INFO) {
      // Each section (artist, album, year, stream, description) shows heading, underline and text
      // only when its value is non-empty; otherwise all three are hidden, so stale text from an
      // earlier track never shows.
      if (showingTrackInfo && (trackInfoView != null)) {
        TextView t;
        t = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (t != null) {
          String title;
          if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
            title = getString(R.string.track_has_no_title);
          } else {
            title = trackInfoTitle;
          }
          t.setText(title);
        }

        View header = trackInfoView.findViewById(R.id.artist_heading);
        View underline = trackInfoView.findViewById(R.id.artist_line);
        t = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (header != null)
            header.setVisibility(View.VISIBLE);
          if (underline != null)
            underline.setVisibility(View.VISIBLE);
          if (t != null) {
            t.setText(trackInfoArtist);
            t.setVisibility(View.VISIBLE);
          }
        } else {
          if (header != null)
            header.setVisibility(View.GONE);
          if (underline != null)
            underline.setVisibility(View.GONE);
          if (t != null) {
            t.setVisibility(View.GONE);
          }
        }

        header = trackInfoView.findViewById(R.id.album_heading);
        underline = trackInfoView.findViewById(R.id.album_line);
        t = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (header != null)
            header.setVisibility(View.VISIBLE);
          if (underline != null)
            underline.setVisibility(View.VISIBLE);
          if (t != null) {
            t.setText(trackInfoAlbum);
            t.setVisibility(View.VISIBLE);
          }
        } else {
          if (header != null)
            header.setVisibility(View.GONE);
          if (underline != null)
            underline.setVisibility(View.GONE);
          if (t != null) {
            t.setVisibility(View.GONE);
          }
        }

        header = trackInfoView.findViewById(R.id.year_heading);
        underline = trackInfoView.findViewById(R.id.year_line);
        t = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (header != null)
            header.setVisibility(View.VISIBLE);
          if (underline != null)
            underline.setVisibility(View.VISIBLE);
          if (t != null) {
            t.setText(trackInfoYear);
            t.setVisibility(View.VISIBLE);
          }
        } else {
          if (header != null)
            header.setVisibility(View.GONE);
          if (underline != null)
            underline.setVisibility(View.GONE);
          if (t != null) {
            t.setVisibility(View.GONE);
          }
        }

        header = trackInfoView.findViewById(R.id.shoutcast_heading);
        underline = trackInfoView.findViewById(R.id.shoutcast_line);
        t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (header != null)
            header.setVisibility(View.VISIBLE);
          if (underline != null)
            underline.setVisibility(View.VISIBLE);
          if (t != null) {
            t.setText(trackInfoShoutcast);
            t.setVisibility(View.VISIBLE);
          }
        } else {
          if (header != null)
            header.setVisibility(View.GONE);
          if (underline != null)
            underline.setVisibility(View.GONE);
          if (t != null) {
            t.setVisibility(View.GONE);
          }
        }

        header = trackInfoView.findViewById(R.id.description_heading);
        underline = trackInfoView.findViewById(R.id.description_line);
        t = (TextView) trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null)
            && (trackInfoDescription.length() > 0)) {
          if (header != null)
            header.setVisibility(View.VISIBLE);
          if (underline != null)
            underline.setVisibility(View.VISIBLE);
          if (t != null) {
            t.setText(trackInfoDescription);
            t.setVisibility(View.VISIBLE);
            final ScrollView scrollView =
                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so the scroll runs after the new text is laid out; scrolling earlier could
              // be clamped to the old content height.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (header != null)
            header.setVisibility(View.GONE);
          if (underline != null)
            underline.setVisibility(View.GONE);
          if (t != null) {
            t.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
      // Chooses the fetch: a live stream uses StreamInfoTask2 unless its uri failed last time, in
      // which case empty stats are shown at once; an asset uses AssetInfoTask on its file
      // descriptor; anything else uses StreamInfoTask on the uri.
      final AudioItem item = trackInfoItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          if (isDifferentBadHtml(item.uri)) {
            trackInfoItem = item;
            StreamInfoTask2.DownloadListener2 listener = new StreamInfoTask2.DownloadListener2() {
              @Override
              public void onStreamStats(StreamStats stats) {
                showTrackInfo(item, stats);
              }

              @Override
              public void onError(String uri, int code) {
                  // Only IO and parse errors record the uri, so other error codes allow a later
                  // retry of the same stream.
                  if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE) {
                      lastBadHtml = uri;
                  }
                  infoTask = null;
                  trackInfoItem = null;
                  removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                  Toast.makeText(Radio252345.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
              }
          };
            StreamInfoTask2 task = new StreamInfoTask2(listener);
            infoTask = task;
            task.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, StreamStats.empty());
          return;
        }
        trackInfoItem = item;
        TrackInfoListener listener = new TrackInfoListener() {
          @Override
          public void onTrackInfo(TrackInfo info) {
            showTrackInfo(item, info);
          }
        };
        if (item.isAsset()) {
          AssetInfoTask task = new AssetInfoTask(listener);
          infoTask = task;
          try {
            String rawPathName = item.uri;
            String folderName = playlist != null ? playlist.folder : null;
            // The asset path is the playlist folder plus the uri; for folder "music" and uri
            // "a.mp3" it is "music/a.mp3", and an empty or absent folder leaves the uri unchanged.
            String pathName = folderName != null && !"".equals(folderName)
                ? folderName + "/" + rawPathName : rawPathName;
            task.execute(new AssetFileDescriptor[] { getAssets().openFd(pathName) });
            return;
          } catch (IOException e) {
            e.printStackTrace();
            infoTask = null;
            trackInfoItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public final void run() {
                  showTrackInfo(item, StreamStats.empty());
                }
              });
            }
            return;
          }
        }
        StreamInfoTask task = new StreamInfoTask(listener);
        infoTask = task;
        task.execute(new String[] { item.uri });
        return;
      }
      // With no item, the dialog is removed through a posted runnable, which runs after the
      // current showDialog call has returned.
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public final void run() {
            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Codes 1 to 3 are the ringtone types from setRingtoneWithPermission. A grant continues with
    // the pending track, and the pending values are cleared in every case, including denial and
    // unrelated codes.
    switch (requestCode) {
    case 1:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    pendingRingtoneType = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists react: EXPANDED triggers another expansion, SAVED reloads with a
    // one-day age limit (86,400,000 ms), and any other status does nothing.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio252345_PlaylistManager.getStoredStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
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

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that a configuration change is retaining state; onPause clears the flag.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The dialog's scroll is captured only while it shows, since trackInfoView may hold an old
    // view otherwise.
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
    outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onStart() {
    super.onStart();
    sourceType = PodcastPreferences.getPlayerType(this);

    // Binds once per start with the START action and player type 3; bindRequested guards against
    // binding again before the callback arrives.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent service = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this,
          AudioService.class);
      service.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
      bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered only when absent; onStop unregisters and clears it,
    // so registrations pair one-to-one with start and stop.
    if (audioReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, intentFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev542436.app514676.Radio252345.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev542436.app514676.Radio252345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev542436.app514676.Radio252345.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev542436.app514676.Radio252345.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev542436.app514676.Radio252345.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Before the bind completes the service is null and this does nothing; onServiceConnected
    // syncs again.
    syncPlayerState();
  }

  @Override
  public void onStop() {
    super.onStop();

    // The playlist is saved unless a save is already running.
    if (playlistExpandable && !Radio252345_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    stopBlinking();

    // Unbinds only when the connection is up; both flags reset so the next onStart binds again.
    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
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

    if (currentTimeView != null) {
      currentTimeView.removeCallbacks(progressUpdater);
    }
    // View references are dropped so the next start looks them up again and syncPlayerState
    // rereads the title.
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  @Override
  protected void onToolbarSwatchReady(int prominentColor, int textColor) {
    // A prominent color of -1 means none, so the control bar keeps its background; the text color
    // is then applied, where -1 again means use the toolbar theme.
    if (prominentColor != -1) {
      toolbarColor = prominentColor;
      LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (linearLayout != null) {
        linearLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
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

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.dev542436.app514676.Radio252345.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // Whether the service held no playlist or the old one is computed before the playlist is
        // replaced, and repeat and shuffle are read from the old playlist so the user's choice
        // carries over to the loaded one.
        boolean playlistInService = (audioService != null)
            && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Radio252345_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Order: reconcile the service, redraw the list, save, reassign the service if it held
          // the old list, then sync the UI and resume blinking if paused.
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          savePlaylist();
          if (playlistInService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          syncPlayerState();
          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
        return;
      }
      // The saved playlist could not be loaded, so it is rebuilt from the resource arrays.
      if ("com.mivorio.dev542436.app514676.Radio252345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        expandPlaylist();
        return;
      }
      if ("com.mivorio.dev542436.app514676.Radio252345.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // Same handover as PLAYLIST_LOADED but without saving, since expansion already asked for a
        // save, and refresh progress is hidden afterwards.
        boolean playlistInService = (audioService != null)
            && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Radio252345_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          if (playlistInService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        hideRefreshAction();
        return;
      }
      if ("com.mivorio.dev542436.app514676.Radio252345.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
      } else if ("com.mivorio.dev542436.app514676.Radio252345.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        // The status extra must be an enum constant name, since valueOf throws for any other
        // string; only ERROR_EXPANDING has an effect.
        final String statusName =
            intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        // not the active audio source, so these messages are ignored
        return;
      }
      if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
        intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
        // Preparing shows pause, stops blinking and resets time; Stopped resets progress and
        // clears the title unless it is the no_track text; Playing resyncs and restarts the
        // progress loop; Paused shows play and starts blinking. Every state change redraws the
        // list so rows can show the new state.
        switch (AudioService.PlaybackState.valueOf(text)) {
        case Preparing:
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayPauseButtons(true);
          stopBlinking();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setTimeText("0:00");
          break;
        case Stopped:
          resetProgress();
          updatePlayPauseButtons(false);
          stopBlinking();
          if ((statusText != null)
              && (!statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle("");
          }
          break;
        case Playing:
          syncPlayerState();
          updatePlayPauseButtons(true);
          stopBlinking();
          break;
        case Paused:
          updatePlayPauseButtons(false);
          startBlinking();
          break;
        default:
          break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position comes from SEEK_POSITION, 0 when absent; without a seek bar only the time
          // text changes.
          int seekPosition =
              intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setTimeText(TimeFormatter.format(seekPosition));
          return;
        }
        int seekPosition =
            intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
        setTimeText(TimeFormatter.format(seekPosition));
        return;
      }
      if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text =
            intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no_track text; non-empty text is blanked while the service is
        // stopped and the title is not already no_track, so a stopped player shows no stale title.
        if ((text != null) && (text.length() != 0)) {
          if ((audioService != null)
              && (audioService.getState() == AudioService.PlaybackState.Stopped)
              && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            text = "";
          }
        } else {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
        return;
      }
      if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
        String text =
            intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
        // The error message from the service replaces the title when present.
        if (text != null) {
          setTrackTitle(text);
        }
      }
    }
  }

  /**
   * Runs off the UI thread, reading the activity's playlist and services through the activity
   * field, which must be set before execute. It returns whether any cache entry changed, and
   * onPostExecute redraws the list only when it did.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio252345 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      boolean cacheChanged = false;
      if (currentPlaylist != null && activity.cacheService != null) {
        final boolean cacheEnabled = CacheSettings.isCacheEnabled();
        final boolean okToQueue = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          // When the service is on another playlist, AudioItem.empty() is used as the active item,
          // and isPlayingThisPlaylist also gates every later check on it.
          final boolean isPlayingThisPlaylist =
              activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem activeAudioItem =
              isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int poolCount = activity.playlist.size();
          for (int poolIndex = 0; poolIndex < poolCount && !isCancelled(); poolIndex++) {
            AudioItem audioItem = activity.playlist.getItem(poolIndex);
            if (audioItem != null) {
              final String audioUri = audioItem.uri;
              boolean isActiveAudioItem = audioItem.isSameAs(activeAudioItem);
              if (activity.cacheService.hasEntry(audioUri)) {
                CacheItem cacheItem = activity.cacheService.getItem(audioUri);
                if (cacheItem.cached) {
                  // A cached flag survives only when caching is enabled and the file exists; a
                  // DOWNLOADED entry without the flag is flagged when its file is present,
                  // otherwise reset to NONE.
                  if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                    activity.cacheService.setFlag(audioUri, false);
                    cacheChanged = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                    activity.cacheService.setFlag(audioUri, true);
                  } else {
                    activity.cacheService.setState(audioUri, CacheItem.CacheState.NONE);
                  }
                  cacheChanged = true;
                }
                final CacheItem.CacheState cacheState = cacheItem.state;
                // Queued entries start downloading only when auto-download is enabled and the item
                // is downloadable and not live; a PLAYING or STREAMING entry that is not the
                // active item of this playlist becomes STOPPED.
                if (okToQueue && cacheState == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    activity.cacheService.download(audioItem.uri);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING
                    || cacheState == CacheItem.CacheState.STREAMING)
                    && (!isPlayingThisPlaylist || !isActiveAudioItem)) {
                  activity.cacheService.setState(audioUri, CacheItem.CacheState.STOPPED);
                  cacheChanged = true;
                }
              }
              // The active item is marked STREAMING or PLAYING from the service's state, or PAUSED
              // when paused.
              if (isPlayingThisPlaylist && isActiveAudioItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setState(audioUri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.cacheService.setState(audioUri, CacheItem.CacheState.PLAYING);
                  }
                  cacheChanged = true;
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setState(audioUri, CacheItem.CacheState.PAUSED);
                  cacheChanged = true;
                }
              }
            }
          }
        } else {
          // Without the audio service only the flag and file checks run; continue skips entries
          // that need no change so cacheChanged stays false for them.
          int poolCount = activity.playlist.size();
          for (int poolIndex = 0; poolIndex < poolCount && !isCancelled(); poolIndex++) {
            AudioItem audioItem = activity.playlist.getItem(poolIndex);
            if (audioItem != null) {
              final String audioUri = audioItem.uri;
              if (activity.cacheService.hasEntry(audioUri)) {
                CacheItem cacheItem = activity.cacheService.getItem(audioUri);
                if (cacheItem.cached) {
                  if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                    continue;
                  }
                  activity.cacheService.setFlag(audioUri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                    activity.cacheService.setFlag(audioUri, true);
                  } else {
                    activity.cacheService.setState(audioUri, CacheItem.CacheState.NONE);
                  }
                }
                cacheChanged = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.cacheService;
      }
      return cacheChanged;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(final Object result) {
      Boolean cacheChanged = (Boolean) result;
      // Redraws only when not cancelled and something changed, and only if the list view exists.
      if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
