/*
 * Runs a radio playlist screen: it builds a playlist from resource arrays or has
 * Radio252393_PlaylistManager load or expand one, lists it in a RecyclerView, and drives playback
 * through start intents to a bound AudioService. Broadcasts from that service and from the manager
 * come back through inner receivers, which update the title, the elapsed time, the pause blink and
 * the play/pause buttons. Most methods share the playlist field and the audioService reference,
 * and isSamePlaylist decides whether the screen mirrors what the service plays. onCreate starts
 * the load, onStart binds and registers receivers, onServiceConnected reconciles playlists and
 * runs any pending autoplay, and onStop saves, unbinds and unregisters.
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

public class Radio252393 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    private View trackInfoView;
    /**
     * -1 marks the colour as not yet resolved. onCreate then fills it from AppInfo.getAccentColor,
     * and share messages pass it to AppInfo.getAppName.
     */
    int appColor = -1;
    private int toolbarColor;
    /**
     * Sound type waiting on a permission prompt (1 ringtone, 2 notification, 3 alarm), or -1 for
     * none. It also serves as the request code of the storage permission request.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist position the pending sound applies to, or -1. It is cleared together with
     * pendingRequestType once the request is done, refused or cancelled.
     */
    private int pendingTrackIndex = -1;
    /**
     * Starts as STREAM and is replaced in every onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable consults it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * True from onServiceConnected until onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared only in onStop, so onStart does not bind a second
     * time while a connection is still pending.
     */
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Last text put in the track title. It is saved in the instance state and compared against the
     * no_track string to decide whether to blank the title on stop.
     */
    private String statusText;
    /**
     * Each of these flags gates both adding its context menu entry and acting on it in
     * onContextItemSelected. Ringtone, notification and alarm start off; share starts on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share action.
     */
    private boolean shareVisible = true;
    protected RecyclerView recyclerView;
    /**
     * Whether the next blink tick makes the time label visible; it is flipped on each tick.
     */
    private boolean timeVisible = false;
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created on the thread that builds the activity, so posted runnables run there; task
     * callbacks use it to reach the UI.
     */
    private final Handler handler = new Handler();
    /**
     * Asks for track 0 to play once both the playlist and the service are ready. Whichever of
     * onServiceConnected and refreshList first has both consumes it.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It takes
     * priority over autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * The refresh menu item while the options menu holds it. It is null before the menu is built
     * or when needRefresh is false.
     */
    private MenuItem refreshItem;
    /**
     * Records a showRefresh call that came before the menu existed, so onCreateOptionsMenu can
     * expand the spinner then; it is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the refresh action stays in the options menu; it follows playlistExpandable.
     */
    private boolean needRefresh;
    /**
     * Whether the playlist must be expanded by the playlist manager rather than built directly. It
     * gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Display rotation read in onCreate, or -1 if no display was found.
     */
    private int rotation = -1;
    private SetRingtoneReceiver setRingtoneReceiver;
    // Makes the elapsed time blink while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick alternates the label between shown and hidden. While there is no label, a tick
        // does nothing and timeVisible keeps its value.
        @Override
        public final void run() {
            if (Radio252393.this.timeCurrent != null) {
                int visibility;
                if (Radio252393.this.timeVisible) {
                    visibility = View.VISIBLE;
                } else {
                    // INVISIBLE keeps the view's space so the controls do not shift while the time
                    // blinks.
                    visibility = View.INVISIBLE;
                }

                Radio252393.this.timeCurrent.setVisibility(visibility);
                Radio252393.this.timeVisible = !Radio252393.this.timeVisible;
            }

        }
    });
    private SeekBar seekBar;
    private TextView timeCurrent;
    /**
     * Polls the service's position once a second and updates the seek bar and the time label. It
     * reposts itself only while isPlaying is true, so the loop ends by itself after a pause or
     * stop, and syncPlayback has to restart it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Radio252393.this.audioService != null) {
                int pos;
                if (Radio252393.this.seekBar != null) {
                    pos = Radio252393.this.audioService.getPosition();
                    // A position of -1 means the service has none, and the label falls back to
                    // 0:00.
                    if (pos != -1) {
                        Radio252393.this.seekBar.setProgress(pos);
                        Radio252393.this.setTime(TimeFormatter.format(pos));
                    } else {
                        Radio252393.this.seekBar.setProgress(pos);
                        Radio252393.this.setTime("0:00");
                    }

                    // The repost goes through whichever view exists: the seek bar when present,
                    // otherwise the time label.
                    if (Radio252393.this.audioService.isPlaying()) {
                        Radio252393.this.seekBar.postDelayed(Radio252393.this.progressRunnable, 1000L);
                    }
                } else {
                    // Without a seek bar, only the time label is updated.
                    pos = Radio252393.this.audioService.getPosition();
                    if (pos != -1) {
                        Radio252393.this.setTime(TimeFormatter.format(pos));
                    } else {
                        Radio252393.this.setTime("0:00");
                    }

                    if (Radio252393.this.audioService.isPlaying()) {
                        Radio252393.this.timeCurrent.postDelayed(Radio252393.this.progressRunnable, 1000L);
                    }
                }
            }

        }
    };
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitle;
    private AudioCacheService audioCacheService;
    /**
     * Connection to AudioService. It is bound in onStart and in playTrack, and unbound in onStop.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service. get() can yield null, which the
            // checks that follow allow for.
            Radio252393.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio252393.this.serviceBound = true;
            // Refreshes the title, time and buttons from what the service already plays, before
            // the playlists are compared.
            Radio252393.this.syncPlayback();
            // If the service is paused on this playlist, the time label starts blinking at once,
            // without waiting for a STATE_CHANGED broadcast.
            if (Radio252393.this.audioService != null && Radio252393.this.isCurrentPlaylist() && Radio252393.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio252393.this.startBlinking();
            }

            if (Radio252393.this.playlist != null && Radio252393.this.audioService != null) {
                Playlist servicePlaylist = Radio252393.this.audioService.getPlaylist();
                // If the service already holds the same non-empty playlist, the screen switches to
                // the service's instance, so the current index and player state are shared. A
                // different non-empty playlist in the service is left in place at this step.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio252393.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Radio252393.this.playlist = servicePlaylist;
                        Radio252393.this.audioService.playerType = 3;
                        Radio252393.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio252393.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, is given this screen's
                    // playlist.
                    Radio252393.this.audioService.setPlaylist(Radio252393.this.playlist);
                    Radio252393.this.audioService.playerType = 3;
                    Radio252393.this.audioService.setAutoPlay(false);
                }

                // An explicit autoplay index takes priority over autoPlayPending, which is cleared
                // here too; the return skips the pending check. Example: AutoPlayTrack 2 plays
                // track 2 even if autoPlayPending is also set.
                if (Radio252393.this.autoPlayTrack >= 0) {
                    Radio252393.this.playTrack(Radio252393.this.autoPlayTrack);
                    Radio252393.this.autoPlayTrack = -1;
                    Radio252393.this.autoPlayPending = false;
                    return;
                }

                // Otherwise, a pending autoplay starts the first track.
                if (Radio252393.this.autoPlayPending) {
                    Radio252393.this.playTrack(0);
                    Radio252393.this.autoPlayPending = false;
                }
            }

        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Radio252393.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it calls preload and then switchTo, in that
     * order, with fixed cache file names. On disconnect it also drops trackInfoLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            Radio252393.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio252393.this.cacheBound = true;
            Radio252393.this.audioCacheService.preload("audio_cache.dat");
            Radio252393.this.audioCacheService.switchTo("Radio252393_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Radio252393.this.cacheBound = false;
            Radio252393.this.trackInfoLoader = null;
        }
    };
    /**
     * The screen's playlist. onServiceConnected may swap it for the service's instance, and
     * PlaylistManagerReceiver for a freshly loaded one, so other code should not hold on to an old
     * reference.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private TrackInfoLoader trackInfoLoader;
    /**
     * True while the track info dialog is showing. Its OK button and cancelling it both clear it,
     * and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState captures it and onPrepareDialog
     * reapplies it.
     */
    int trackInfoScrollY;
    /**
     * trackInfoTitle through trackInfoDescription hold the text shown in the track info dialog.
     * showTrackInfo fills them and the instance state saves them, so the dialog can be rebuilt
     * after recreation without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null means a fetch is running; it is saved under
     * GettingTrackInfo so the fetch restarts after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose stats fetch failed with an I/O or parse error. Later requests
     * for it skip the network and show empty stats. It is volatile because a task callback may
     * write it off the UI thread.
     */
    volatile String lastBadHtml;

    public Radio252393() {
    }


    /**
     * Builds the share text for an item: the title, then album, artist and year in parentheses
     * with empty parts left out, then the URI for remote items, all wrapped in the listening_to
     * string. Example: title Song, no album, artist Band and year 1999 give Song (Band, 1999).
     * Without a title the URI alone is used, and with neither an empty string goes into the
     * template.
     */
    private String describeItem(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                // Separators are added only between parts that are present, so no leading or
                // doubled comma appears; album and year alone give Song (Album, 1999).
                if (showAlbum || showArtist || showYear) {
                    title = title + " (";
                    if (showAlbum) {
                        title = title + album;
                        if (showArtist) {
                            title = title + ", " + artist;
                        }

                        if (showYear) {
                            title = title + ", " + year;
                        }
                    } else if (showArtist) {
                        title = title + artist;
                        if (showYear) {
                            title = title + ", " + year;
                        }
                    } else if (showYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // Remote items also get their URI after a space, so the shared text carries the
                // stream link.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }

                trackInfo = title;
            } else {
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, new Object[]{trackInfo});
    }

    /**
     * Applies sound type 1, 2 or 3 to a track once storage write permission is held. The type and
     * track are stored first so the permission callbacks can resume them. Without the permission
     * it shows a rationale dialog when Android asks for one, and otherwise requests the permission
     * at once; onRequestPermissionsResult then finishes the job.
     */
    private void setSound(int soundType, int trackIndex) {
        pendingRequestType = soundType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // The rationale dialog routes both buttons to one listener, which tells them apart
                // by which.
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button goes on to request the permission; any other
                        // choice drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio252393.this.pendingRequestType = -1;
                                Radio252393.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending sound type is the request code, so
                                // onRequestPermissionsResult can tell ringtone, notification and
                                // alarm apart.
                                ActivityCompat.requestPermissions(Radio252393.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio252393.this.pendingRequestType);
                                break;
                            default:
                                Radio252393.this.pendingRequestType = -1;
                                Radio252393.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio252393.this.pendingRequestType = -1;
                        Radio252393.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale needed: ask directly, again using the sound type as the request
                // code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
            }
        } else {
            // Permission already held: map the sound type to its RingtoneManager type. A type
            // other than 1 to 3 does nothing, and the pending values are cleared either way.
            switch (soundType) {
                case 1:
                    this.setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
            }

            this.pendingRequestType = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Asks Radio252393_PlaylistManager to load the saved playlist JSON, passing maxAgeMillis on.
     * The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and not loaded leads to expandPlaylist. Callers pass 86,400,000 ms
     * (24 hours), or 0 from onCreate while track info is shown or being fetched.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252393.PlaylistManager.action.LOAD", null, this, Radio252393_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252393_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        this.startService(intent);
    }

    /**
     * Called by IStreamStatsResponder when a fetch ends, and directly when no fetch is needed.
     * Clearing trackInfoTask and trackInfoItem first marks the fetch as finished, so a later save
     * no longer restarts it. The posted UI work removes the progress dialog, stores the dialog
     * text in the trackInfo fields and shows dialog 2, which onPrepareDialog fills from them.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio252393.this.removeDialog(3);
                    String shoutcast;
                    // StreamStats.empty() is compared by identity, so the shared empty instance
                    // counts as no stats. A song title is added below the item title after a blank
                    // line: station Jazz with song Tune gives Jazz, an empty line, then Tune.
                    if (info instanceof StreamStats && info != StreamStats.empty()) {
                        StreamStats stats = (StreamStats) info;
                        String delim = System.getProperty("line.separator");
                        Radio252393.this.trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + delim + delim + stats.getSongTitle() : item.title;

                        // The stats text has five lines: online or offline from status, current
                        // and unique listeners, peak listeners, maximum listeners and bitrate.
                        shoutcast = Radio252393.this.getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + delim + Radio252393.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)}) + delim + Radio252393.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(stats.peakListeners)}) + delim + Radio252393.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(stats.maxListeners)}) + delim + Radio252393.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(stats.bitrate)});
                    } else {
                        Radio252393.this.trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    Radio252393.this.trackInfoShoutcast = shoutcast;
                    // Artist, album and year come from a file's tags; a stream has none, so
                    // onPrepareDialog hides those rows.
                    Radio252393.this.trackInfoArtist = info != null ? info.artist : "";
                    Radio252393.this.trackInfoAlbum = info != null ? info.album : "";
                    Radio252393.this.trackInfoYear = info != null ? info.year : "";
                    Radio252393.this.trackInfoDescription = item.description;
                    // New info starts at the top of the dialog.
                    Radio252393.this.trackInfoScrollY = 0;
                    Radio252393.this.showingTrackInfo = true;
                    Radio252393.this.showDialog(2);
                    Radio252393.this.isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * Shows an OK/Cancel alert. Both buttons share onOkListener, which switches on the button id.
     * Dismissing with back or a touch outside goes to onCancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onOkListener, DialogInterface.OnCancelListener onCancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onOkListener).setNegativeButton(android.R.string.cancel, onOkListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows pause and hides play only when the service is playing this screen's playlist;
     * otherwise play is shown. Example: if the service is playing another playlist, isPlaying is
     * true but play still shows here. Each button is looked up once and then cached.
     */
    private void updateControls(boolean isPlaying) {
        boolean show = isPlaying && this.isCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (show) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (show) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True when the URI is non-null and differs from the last one whose stats fetch failed; a null
     * URI gives false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * False when the cache service is not bound or the path is empty. Otherwise it checks for the
     * file at the path the cache service maps the name to.
     */
    private boolean cachedFileExists(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getCachePath(path)).exists();
    }

    /**
     * WRITE_SETTINGS cannot be granted through the runtime permission dialog. After the user
     * agrees, this opens the system settings screen for this package with request code 50.
     * onActivityResult then rechecks canWriteSettings and continues with setSound, using the
     * stored type and track.
     */
    private void requestWritePermission(final int type, final int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio252393.this.pendingRequestType = -1;
                        Radio252393.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                        Radio252393.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio252393.this.pendingRequestType = -1;
                        Radio252393.this.pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio252393.this.pendingRequestType = -1;
                Radio252393.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist, nothing happens. If the service had no playlist,
        // the new one is handed over as is.
        if (this.audioService != null && newPlaylist != null) {
            Playlist prevPlaylist = this.audioService.getPlaylist();
            if (prevPlaylist != null) {
                Playlist.prepare();
                // When the service already holds a playlist other than this screen's, it is
                // replaced only if it is the same playlist. A different playlist stays in the
                // service and the method returns.
                if (!prevPlaylist.equals(this.playlist)) {
                    if (!prevPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The old current index is kept only if its item is still what the service
                    // plays. Otherwise the service's current item is looked up in the new list,
                    // first as an item, then by URI. Example: the service plays X at index 4 and
                    // the new list has X at 6, so index 6 is selected.
                    int playlistIndex = prevPlaylist.getCurrentIndex();
                    if (playlistIndex == -1 || !AudioItem.areSame(prevPlaylist.getItem(playlistIndex), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            playlistIndex = newPlaylist.indexOf(item);
                            if (playlistIndex == -1) {
                                playlistIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }

                    // An index that was not found stays -1 and leaves the new list's own current
                    // index alone.
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }

                // The new list takes over the service's playback state, so saveState records the
                // state the service is actually in.
                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty messages. The Toast is made once with empty text and then reused by
     * setting new text.
     */
    private void showToast(String message) {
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
     * Picks the colour for the playback controls and applies it. -1 means use the toolbar theme's
     * text colour; if that theme attribute is missing, primaryColor keeps its earlier value.
     * onCreate passes -1, and onToolbarSwatchReady passes the swatch body text colour.
     */
    private void applyColors(int primary) {
        if (primary == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primary = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                this.primaryColor = primary;
            }
        } else {
            this.primaryColor = primary;
        }

        // The secondary colour defaults to the primary and is replaced by the toolbar theme's
        // accent when that theme exists.
        this.secondaryColor = this.primaryColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.primaryColor);
        }

        ImageView playImage = (ImageView) this.findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN keeps each icon's shape from its alpha and paints it fully in the chosen
            // colour.
            playImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackText = (TextView) this.findViewById(R.id.track_title);
        if (trackText != null) {
            trackText.setTextColor(this.primaryColor);
        }

        TextView timeText = (TextView) this.findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.primaryColor);
        }

        ImageView stopImage = (ImageView) this.findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Hands the track to SetRingtoneService. The checks run in this order: external storage
     * mounted, playlist present, valid index, not a live stream, and a phone radio when a ringtone
     * is asked for. Each failure shows a long toast. ringtoneType must be a
     * RingtoneManager type, because getTypeName throws on anything else.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService gets the item, the playlist folder and the
                        // RingtoneManager type. It reports back through RINGTONE_SET or ERROR
                        // broadcasts, which SetRingtoneReceiver is registered for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Finds the time label on first use; if the layout has none, the text is dropped.
     */
    private void setTime(String timeString) {
        if (this.timeCurrent == null) {
            this.timeCurrent = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.timeCurrent != null) {
            this.timeCurrent.setText(timeString);
        }

    }

    /**
     * Selects the index in this screen's playlist. Then, only if the adapter has an item there and
     * the service reference is set, it gives the service this playlist and starts playback with a
     * play intent carrying the index. Because it uses startService, the service keeps running
     * regardless of the binding.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes the next syncPlayback rewrite the title, since
            // syncPlayback sets the title only when trackTitle is null.
            this.trackTitle = null;
            // If not bound, it binds with the same intent. onServiceConnected then runs
            // syncPlayback, so the return skips doing it here.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            this.syncPlayback();
        }
    }

    /**
     * Also keeps the text in statusText, so onSaveInstanceState can restore it.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitle == null) {
            this.trackTitle = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitle != null) {
            this.trackTitle.setText(text);
        }
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED; any other state, such as removed or
     * read-only, counts as unavailable.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime check for WRITE_SETTINGS, so the result is
     * true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Takes a RingtoneManager type (TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM), not the
     * 1/2/3 sound type used by the context menu. Any other value throws IllegalArgumentException.
     */
    private String getTypeName(int type) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return this.getString(resId);
    }

    /**
     * Always returns radio_event: the lowercased Radio plus the suffix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resource arrays. A template
     * with name, shuffle mode, repeat OFF and owner class is parked through setLoadedPlaylist
     * before the service starts. The intent carries the four array ids and the file name so the
     * expanded list is saved. A PLAYLIST_EXPANDED broadcast, or an ERROR with ERROR_EXPANDING,
     * hides the spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252393.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio252393_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio252393/radio_playlist_47";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        // Shuffle carries over from the current playlist or the service. Repeat is reset in the
        // template, but PlaylistManagerReceiver reapplies the old repeat mode to the result.
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio252393_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252393_track_files);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252393_track_titles);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252393_track_descriptions);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252393_track_types);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252393_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefresh();
    }

    /**
     * Shows this.playlist in the list, creating the adapter the first time and swapping its
     * playlist later, then scrolls back to the saved position. With both playlist and service
     * present, it handles autoplay. A track plays only if the service is stopped, or paused on a
     * different playlist, so a paused track of this playlist is not restarted. Example: with the
     * service paused on this list and autoPlayTrack 3, the request is only cleared.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio252393));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }

                // The explicit index is used up whether or not it played.
                this.autoPlayTrack = -1;
            } else {
                // With neither request set there is nothing more to do, and autoPlayPending stays
                // as is.
                if (!this.autoPlayPending) {
                    return;
                }

                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }

            this.autoPlayPending = false;
        }
    }

    /**
     * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE as enum names.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Takes the shuffle mode from this screen's playlist if there is one, else from the service,
     * else SEQUENTIAL. A playlist whose shuffleMode is null yields null.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, which may be the same object.
     * It then persists the mode's name with a blocking commit and shows the message if it is
     * non-empty. mode must not be null, because mode.name() is called.
     */
    private void setShuffle(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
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

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Works like setShuffle, except that the service gets the mode through setRepeatMode rather
     * than a field write, and it is persisted under REPEAT_MODE.
     */
    private void setRepeat(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Reads listIndex from the activity's own preferences (0 if never saved) and scrolls there.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Writes the first fully visible row, plus the playlist's player state and current index, to
     * the activity's preferences. Nothing is saved before the layout manager exists.
     */
    private void saveState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // No fully visible row, for example a single row taller than the screen, gives -1,
            // which is stored as 0.
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Leaves the label visible, since the timer may have stopped on a hidden tick.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.timeCurrent != null) {
            this.blinkTimer.stop();
            this.timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the service and this playlist both exist and the service's playlist is the
     * same playlist; most UI updates are gated on it.
     */
    private boolean isCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Puts the seek bar at 0 and the label at 0:00, finding the seek bar first if needed.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setTime("0:00");
    }

    /**
     * Expands the refresh action view as a progress indicator. Before the menu is built, it
     * records the request in progressPending instead.
     */
    private void showRefresh() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
    }

    /**
     * Collapses the indicator and drops any pending show.
     */
    private void hideRefresh() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.progressPending = false;
    }

    /**
     * Starts the timer that toggles the time label.
     */
    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Brings the title, time, progress loop and buttons in line with the service, but only when
     * the service plays this playlist.
     */
    private void syncPlayback() {
        if (this.audioService != null && this.isCurrentPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                // The title is set only when no title view is cached; playTrack and onStop clear
                // it so this path runs again.
                if (this.trackTitle == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int pos = this.audioService.getPosition();
                if (pos != -1) {
                    this.setTime(TimeFormatter.format(pos));
                } else {
                    this.setTime("0:00");
                }

                // removeCallbacks runs first so only one polling loop exists. Without a time
                // label, the loop is not started.
                if (this.audioService.isPlaying() && this.timeCurrent != null) {
                    this.timeCurrent.removeCallbacks(this.progressRunnable);
                    this.timeCurrent.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                // With no current track, the label shows 0:00.
                this.setTime("0:00");
            }

            this.updateControls(this.audioService.isPlaying());
        }

    }

    /**
     * Writes this playlist to the JSON file through the playlist manager. The playlist is handed
     * over with setLoadedPlaylist before the SAVE intent, the same channel expandPlaylist uses for
     * its template.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252393.PlaylistManager.action.SAVE", null, this, Radio252393_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252393_playlist.json");
        Radio252393_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Negative positions, such as a row with no adapter position, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            this.playTrack(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Each entry's group id names the action and its item id carries the row position;
     * onContextItemSelected decodes both. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info (group 6) is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio; notification and alarm need only their
            // flags.
            if (this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }


        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio252393_activity_title);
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
     * Class names for the parent check come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the fixed key material.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the WRITE_SETTINGS screen opened by requestWritePermission. If the
     * permission is now held and a request is pending, setSound resumes it, and may still have to
     * ask for storage permission; otherwise the pending request is dropped. case 50 has no break,
     * so the result also reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (this.canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        setSound(this.pendingRequestType, this.pendingTrackIndex);
                    }
                } else {
                    this.pendingRequestType = -1;
                    this.pendingTrackIndex = -1;
                }
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the playback control buttons. Play, pause and stop only send intents to the service;
     * the buttons and the title change later, when its STATE_CHANGED broadcast arrives.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and starts the current index, or index 0
                // when there is no playlist.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = 0;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next go to the service.
                // Otherwise only this playlist's current index moves and the list is redrawn,
                // without starting playback.
                if (this.isCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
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
                if (this.isCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode, including null,
                // becomes SEQUENTIAL.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffle(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffle(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a missing playlist
                // or mode counts as OFF.
                Playlist.RepeatMode mode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        this.setRepeat(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeat(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeat(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }


        }

    }

    /**
     * The item id is the row position and the group id is the action; id -1 goes to the
     * superclass. Groups 1 to 3 need WRITE_SETTINGS first and then storage permission:
     * requestWritePermission covers the first and setSound the second. The allowed flags are
     * checked again here, and the item counts as handled even when its flag is off.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        boolean handled = false;
        if (position != -1) {
            Intent intent;
            switch (item.getGroupId()) {
                case 1:
                    if (this.ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            this.setSound(1, position);
                        } else {
                            this.requestWritePermission(1, position);
                        }
                    }

                    handled = true;
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.setSound(2, position);
                        } else {
                            this.requestWritePermission(2, position);
                        }
                    }

                    handled = true;
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.setSound(3, position);
                        } else {
                            this.requestWritePermission(3, position);
                        }
                    }

                    handled = true;
                    break;
                // Share sends plain text through ACTION_SEND: the item's description, or the app
                // name when that text is empty.
                case 4:
                    if (this.shareAllowed) {
                        intent = null;
                        if (this.playlist != null) {
                            AudioItem info = this.playlist.getItem(position);
                            if (info != null) {
                                String message = this.describeItem(info);
                                if (message.length() == 0) {
                                    message = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appColor)});
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }

                    handled = true;
                    break;
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                default:
                    handled = super.onContextItemSelected(item);
                    break;
                // Track info stores the item and shows progress dialog 3, whose onPrepareDialog
                // starts the fetch.
                case 6:
                    if (this.playlist != null) {
                        AudioItem info = this.playlist.getItem(position);
                        if (info != null) {
                            this.trackInfoItem = info;
                            this.showDialog(3);
                        }
                    }

                    handled = true;
                    break;
                // Download, then play. A PLAY intent for AudioService carries the position, player
                // type, playlist id, manager prefix and title, plus a PendingIntent that reloads
                // the playlist file. It is wrapped in a PendingIntent that the cache service fires
                // when the download ends. Each PendingIntent takes a fresh request code from
                // RequestCodes.next, so it does not match and reuse an earlier one.
                case 11:
                    if (this.playlist != null) {
                        AudioItem info = this.playlist.getItem(position);
                        if (info != null && info.isDownloadable()) {
                            if (!info.type.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                Playlist playlist = this.playlist;
                                String trackTitle = info.title;
                                Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                                PendingIntent playlistCompleteIntent;
                                if (playlist != null) {
                                    playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", playlist.id);
                                }

                                playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", Radio252393_PlaylistManager.getActionPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", trackTitle);
                                }

                                intent = Radio252393_PlaylistManager.createLoadIntent(this, "Radio252393_playlist.json");
                                playlistCompleteIntent = PendingIntent.getService(this, RequestCodes.next(), intent, 0);
                                playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT", playlistCompleteIntent);
                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (playPendingIntent != null) {
                                    // With the cache service bound, the download starts directly.
                                    // Otherwise a DOWNLOAD intent with AUTOPLAY true carries the
                                    // same PendingIntent.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.startDownload(info.uri, false, true, playPendingIntent);
                                    } else {
                                        intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", info.uri);
                                        intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        this.startService(intent);
                                    }

                                    getEventName();
                                    this.getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }

                    handled = true;
                    break;
                // Download only, without autoplay, for downloadable items that are not live
                // streams.
                case 12:
                    if (this.playlist != null) {
                        AudioItem info = this.playlist.getItem(position);
                        if (info != null && info.isDownloadable()) {
                            if (!info.type.isLiveStream()) {
                                if (this.audioCacheService == null) {
                                    intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", info.uri);
                                    intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                                    this.startService(intent);
                                } else {
                                    this.audioCacheService.download(info.uri);
                                }
                            }
                        }
                    }

                    handled = true;
                    break;
                // Cancelling needs the bound cache service; otherwise nothing happens.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem info = this.playlist.getItem(position);
                        if (info != null) {
                            this.audioCacheService.cancelDownload(info.uri);
                        }
                    }

                    handled = true;
                    break;
                // Both groups play the selected row through playTrack.
                case 14:
                case 15:
                    this.playTrack(position);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    handled = true;
                    break;
                // Pause and stop act only on the row that is current in the service's copy of this
                // playlist.
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }

                    handled = true;
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }

                    handled = true;
                    break;
                // If the row is the service's current track in this playlist, playback stops
                // first. The cached size for the row's URI is then set to 0 when the cache service
                // is bound. Any change redraws the list.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean removed = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.stopPlayback();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setSize(this.playlist.getUri(position), 0);
                            }

                            removed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setSize(this.playlist.getUri(position), 0);
                            removed = true;
                        }

                        if (removed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    handled = true;
                    break;
                // Deletes the cached copy, directly through the bound cache service, or with a
                // DELETE intent otherwise.
                case 19:
                    if (this.playlist != null) {
                        AudioItem info = this.playlist.getItem(position);
                        if (info != null) {
                            if (this.audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", info.uri);
                                this.startService(intent);
                            } else {
                                this.audioCacheService.delete(info.uri);
                            }
                        }
                    }

                    handled = true;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Sets up the controls and the list, restores saved state, then obtains a playlist. If the
     * manager is idle, an expandable playlist is loaded from file and any other is built at once
     * from resource arrays. If the manager is already busy, its result is left to arrive by
     * broadcast. Binding and receiver registration happen in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio252393_activity_title);
        // The stub is replaced by the radio_controls layout.
        ViewStub controls = (ViewStub) this.findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID means the inflated layout keeps the id of its own root.
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        boolean restoringTrackInfo = false;
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip a full relayout for them.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appColor == -1) {
            this.appColor = AppInfo.getAccentColor(this);
        }

        // Restores the track info dialog text, the status text and the refresh flags saved by
        // onSaveInstanceState. A saved GettingTrackInfo item means a fetch was running.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // The AutoPlayTrack extra is read only on a fresh start, so recreation does not play the
        // track again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // If the manager is not already loading, the playlist source is decided here.
        if (!Radio252393_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio252393_track_types, R.array.Radio252393_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // The maximum age is 86,400,000 ms (24 hours) normally, and 0 when track info is
                // showing or being fetched. Example: a rotation during a fetch passes 0.
                long maxAge = !this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                this.loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio252393/radio_playlist_47";
                expander = expander.fromResources(this, R.array.Radio252393_track_files, R.array.Radio252393_track_titles, R.array.Radio252393_track_descriptions, R.array.Radio252393_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = this.getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshList();
            }
        } else {
            // While the manager is busy, the result comes by broadcast. On a fresh start
            // expandability is computed here; on recreation it came from the bundle.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio252393_track_types, R.array.Radio252393_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            if (Radio252393_PlaylistManager.isExpanding(this)) {
                this.showRefresh();
            }
        }

        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // Rotation is read from the default display.
        WindowManager wm = (WindowManager) this.getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // -1 means the control colour comes from the toolbar theme.
        this.applyColors(-1);
    }

    /**
     * These are managed dialogs: this runs once per id until removeDialog, while onPrepareDialog
     * runs on every showDialog. Id 2 is the track info dialog; its view is kept for
     * onPrepareDialog and onSaveInstanceState. Id 3 is the indeterminate progress dialog shown
     * while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio252393.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio252393.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the task with interruption, forgets the
                // item and removes the dialog, so the next showDialog(3) builds it again and
                // onPrepareDialog starts a new fetch.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Radio252393.this.trackInfoTask != null) {
                            Radio252393.this.trackInfoTask.cancel(true);
                            Radio252393.this.trackInfoTask = null;
                            Radio252393.this.trackInfoItem = null;
                            Radio252393.this.removeDialog(3);
                        }

                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * When shareVisible, share is kept as an always-visible action with its icon; otherwise it is
     * removed. The refresh item is kept only when needRefresh, and a showRefresh that came earlier
     * is replayed now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.showRefresh();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad into the same layout that onCreate uses.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info task with interruption and drops the service reference; unbinding
     * is done in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Anything not marked handled, including both shuffle items, is also
     * passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Intent intent;
        switch (item.getItemId()) {
            // Go-to-current-track only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the list position first, so refreshList scrolls back to it after the
            // expansion.
            case R.id.refresh:
                this.saveState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat items are handled only when a playlist exists; otherwise the superclass gets
            // them.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeat(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeat(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeat(repeatMode, null);
                    handled = true;
                }
                break;
            // Share prefers the service's now-playing text, skipping the no_track placeholder, and
            // appends the URI of a remote current item. This branch shares whatever the service
            // plays, from any playlist. Without a service track it describes this playlist's
            // current item, and an empty result falls back to the app name.
            case R.id.share:
                String message = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        message = this.getString(R.string.listening_to, new Object[]{title});
                    }

                    AudioItem info = this.audioService.getCurrentItem();
                    if (info != null && info.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }

                        message = message + info.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem info = this.playlist.getCurrentItem();
                    message = this.describeItem(info);
                }

                if (message.length() == 0) {
                    message = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appColor)});
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", message);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffle(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffle(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop is sent to the service only when it is bound; the item counts as handled either
            // way.
            case R.id.stop:
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }


    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveState();
        this.retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the info fetch for dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            View headingView;
            TextView textView;
            // Each section (artist, album, year, stream stats, description) shows its heading,
            // divider and text only when its value is non-empty, and hides all three otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                View lineView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumYearTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (albumYearTextView != null) {
                        albumYearTextView.setText(this.trackInfoAlbum);
                        albumYearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (albumYearTextView != null) {
                        albumYearTextView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                albumYearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (albumYearTextView != null) {
                        albumYearTextView.setText(this.trackInfoYear);
                        albumYearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (albumYearTextView != null) {
                        albumYearTextView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after the
                        // dialog has been laid out; before layout there is no content height to
                        // scroll through.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio252393.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 fetches info for trackInfoItem with a task whose results go to
            // IStreamStatsResponder.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                // For a live stream, the stats fetch runs only if the URI is not the last one that
                // failed. A known failing URI shows the dialog at once with empty stats.
                if (item.type.isLiveStream()) {
                    if (this.isNewHtml(item.uri)) {
                        this.trackInfoItem = item;
                        IStreamStatsResponder responder = new IStreamStatsResponder(item);
                        StreamInfoTask2 statsTask = new StreamInfoTask2(responder);
                        this.trackInfoTask = statsTask;
                        statsTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, StreamStats.empty());
                    }
                } else {
                    this.trackInfoItem = item;
                    IStreamStatsResponder responder = new IStreamStatsResponder(item);
                    // An asset is opened from the app's assets, under the playlist folder when one
                    // is set. Example: folder music and uri a.mp3 open music/a.mp3.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(responder);
                        this.trackInfoTask = assetInfoTask;

                        try {
                            String uri = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(uri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio252393.this.showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other items are read from their URI by StreamInfoTask.
                        StreamInfoTask infoTask = new StreamInfoTask(responder);
                        this.trackInfoTask = infoTask;
                        infoTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio252393.this.removeDialog(3);
                    }
                });
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type set by setSound. An empty grantResults, which Android
     * returns when the request is interrupted, counts as refused. The pending values are cleared
     * only after setRingtoneFromTrack has read the track index.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist, it refreshes ads and follows the manager's stored status.
     * EXPANDED expands again, SAVED reloads the file with a 24-hour maximum age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio252393_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back, under the same keys. The item being fetched is saved only
     * while a fetch runs. The dialog's scroll offset is read from its view while the dialog is
     * showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);

    }


    /**
     * Binds to AudioService with a START intent unless already bound or binding. It registers
     * three local receivers, each only once: service state, ringtone results and playlist manager
     * results. They stay registered until onStop. syncPlayback then uses the service reference
     * left from any earlier connection.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running.
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252393.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252393.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252393.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252393.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.syncPlayback();
    }

    /**
     * Mirrors onStart: it saves an expandable playlist unless a save is already running, cancels
     * the cache task, stops blinking, unbinds, unregisters the receivers, ends the progress loop
     * and hides the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio252393_PlaylistManager.isSaving(this)) {
            this.savePlaylistToFile();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        this.stopBlinking();

        if (this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        if (this.timeCurrent != null) {
            this.timeCurrent.removeCallbacks(this.progressRunnable);
        }
        // Dropping the cached views makes the next start look them up again and lets syncPlayback
        // rewrite the title.
        this.trackTitle = null;
        this.seekBar = null;
        this.hideRefresh();
    }

    /**
     * With a real swatch colour, the controls bar gets it as background. The controls are then
     * tinted with the body text colour, or with the theme's text colour when that is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int bodyTextColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout controlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Uses audio_main as this screen's layout.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService while the screen is
     * started.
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
     * Handles playlist manager broadcasts. A loaded or expanded playlist replaces this.playlist
     * but keeps the current repeat and shuffle modes, and is reconciled with the service and
     * shown. A not-loaded result falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev542436.app514676.Radio252393.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean playingThis = true;
            if (loaded) {
                // playingThis is decided before the swap. It is false without a service, or when
                // the service holds a different playlist. Example: a service with no playlist
                // gives true.
                if (Radio252393.this.audioService == null || Radio252393.this.audioService.getPlaylist() != null && !Radio252393.this.audioService.getPlaylist().isSamePlaylist(Radio252393.this.playlist)) {
                    playingThis = false;
                }

                Playlist.RepeatMode repeatMode = Radio252393.this.playlist != null && Radio252393.this.playlist.repeatMode != null ? Radio252393.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio252393.this.getPlaylistMode();
                Playlist newPlaylist = Radio252393_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    Radio252393.this.playlist = newPlaylist;
                    Radio252393.this.playlist.repeatMode = repeatMode;
                    Radio252393.this.playlist.shuffleMode = shuffleMode;
                    Radio252393.this.syncServicePlaylist(Radio252393.this.playlist);
                    Radio252393.this.refreshList();
                    // A loaded list is written back to the file. An expanded one is not, since
                    // expandPlaylist asked the manager to save after expanding.
                    Radio252393.this.savePlaylistToFile();
                    if (playingThis) {
                        Radio252393.this.audioService.setPlaylist(Radio252393.this.playlist);
                        Radio252393.this.audioService.playerType = 3;
                    }

                    Radio252393.this.syncPlayback();
                    // As in onServiceConnected, a service paused on this playlist starts the blink
                    // at once.
                    if (Radio252393.this.audioService != null && Radio252393.this.isCurrentPlaylist() && Radio252393.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio252393.this.startBlinking();
                    }
                }

                return;
            }

            // PLAYLIST_NOT_LOADED falls back to expanding from the resource arrays.
            if ("com.mivorio.dev542436.app514676.Radio252393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio252393.this.expandPlaylist();
                return;
            }

            if ("com.mivorio.dev542436.app514676.Radio252393.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio252393.this.audioService == null || Radio252393.this.audioService.getPlaylist() != null && !Radio252393.this.audioService.getPlaylist().isSamePlaylist(Radio252393.this.playlist)) {
                    playingThis = false;
                }

                Playlist.RepeatMode repeatMode = Radio252393.this.playlist != null && Radio252393.this.playlist.repeatMode != null ? Radio252393.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio252393.this.getPlaylistMode();
                Playlist newPlaylist = Radio252393_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    Radio252393.this.playlist = newPlaylist;
                    Radio252393.this.playlist.repeatMode = repeatMode;
                    Radio252393.this.playlist.shuffleMode = shuffleMode;
                    Radio252393.this.syncServicePlaylist(Radio252393.this.playlist);
                    Radio252393.this.refreshList();
                    if (playingThis) {
                        Radio252393.this.audioService.setPlaylist(Radio252393.this.playlist);
                        Radio252393.this.audioService.playerType = 3;
                    }
                }

                // The spinner started by expandPlaylist is hidden even when no playlist came back.
                Radio252393.this.hideRefresh();
                return;
            }

            // ERROR carries a PlaylistStatus name, and only ERROR_EXPANDING hides the spinner.
            // PLAYLIST_SAVED needs no action. valueOf throws on a name that is not a
            // PlaylistStatus.
            if (!"com.mivorio.dev542436.app514676.Radio252393.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev542436.app514676.Radio252393.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio252393.this.hideRefresh();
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
        }
    }

    /**
     * Applies AudioService broadcasts to the controls, ignoring every one of them unless the
     * service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio252393.this.isCurrentPlaylist()) {
                if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the pause button and resets progress before playback
                        // begins.
                        case Preparing:
                            if (Radio252393.this.audioService != null) {
                                Radio252393.this.setTrackTitle(Radio252393.this.audioService.getNowPlayingText());
                            }

                            Radio252393.this.updateControls(true);
                            Radio252393.this.stopBlinking();
                            if (Radio252393.this.seekBar != null) {
                                Radio252393.this.seekBar.setProgress(0);
                            }

                            Radio252393.this.setTime("0:00");
                            break;
                        // Stopped resets progress and shows play. The title is blanked unless it
                        // is the no_track placeholder.
                        case Stopped:
                            Radio252393.this.resetProgress();
                            Radio252393.this.updateControls(false);
                            Radio252393.this.stopBlinking();
                            if (Radio252393.this.statusText != null && !Radio252393.this.statusText.equals(Radio252393.this.getString(R.string.no_track))) {
                                Radio252393.this.setTrackTitle("");
                            }
                            break;
                        // Playing runs syncPlayback, which restarts the one-second progress loop.
                        case Playing:
                            Radio252393.this.syncPlayback();
                            Radio252393.this.updateControls(true);
                            Radio252393.this.stopBlinking();
                            break;
                        // Paused shows play and makes the time label blink.
                        case Paused:
                            Radio252393.this.updateControls(false);
                            Radio252393.this.startBlinking();
                            break;
                        default:
                            break;
                    }

                    // Any state change redraws the list rows.
                    RecyclerView.Adapter adapter = Radio252393.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio252393.this.seekBar != null) {
                        // SEEK_POSITION defaults to 0 when missing.
                        int pos = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                        Radio252393.this.seekBar.setProgress(pos);
                        Radio252393.this.setTime(TimeFormatter.format(pos));
                    } else {
                        int pos = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                        Radio252393.this.setTime(TimeFormatter.format(pos));
                    }
                } else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track placeholder. While the service is stopped,
                    // non-empty text is blanked unless the title currently shows that placeholder.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (Radio252393.this.audioService != null && Radio252393.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio252393.this.statusText != null && 
                                !Radio252393.this.statusText.equals(Radio252393.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Radio252393.this.getString(R.string.no_track);
                    }

                    Radio252393.this.setTrackTitle(nowPlayingText);
                } else if (!"com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
                    // An ERROR broadcast puts its message in the title.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Radio252393.this.setTrackTitle(errorMessage);
                    }
                }

            }
        }
    }

    // Brings the cache state of each playlist item in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads; it must be set before execute,
         * since doInBackground dereferences it.
         */
        Radio252393 radio;

        /**
         * Runs off the UI thread and returns whether any cache entry changed. With a service, it
         * reconciles each entry and also marks the current track's play state; without one, it
         * only reconciles the cached flags. The loop stops early once cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.radio.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.radio.audioCacheService != null) {
                boolean enabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.radio.audioService != null) {
                    boolean isCurrent = this.radio.playlist.isSamePlaylist(this.radio.audioService.getPlaylist());
                    AudioItem current = isCurrent ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.radio.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem track = this.radio.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameAs(current);
                            if (this.radio.audioCacheService.hasEntry(uri)) {
                                CacheItem item = this.radio.audioCacheService.getItem(uri);
                                // A cached entry whose file is gone, or any cached entry while
                                // caching is disabled, loses its cached flag.
                                if (item.cached) {
                                    if (!(enabled && this.radio.cachedFileExists(item.fileName))) {
                                        this.radio.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enabled && this.radio.cachedFileExists(item.fileName)) {
                                        this.radio.audioCacheService.setFlag(uri, true);
                                    } else {
                                        this.radio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = item.state;
                                // With auto download on, queued tracks that are downloadable and
                                // not live streams start downloading. A PLAYING or STREAMING entry
                                // that is not the service's current track becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.radio.audioCacheService.download(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrent || !isCurrentTrack)) {
                                    this.radio.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track is marked STREAMING or PLAYING while
                            // playing, PAUSED while paused, and is left alone otherwise.
                            if (isCurrent && isCurrentTrack) {
                                CacheItem.CacheState newState;
                                if (this.radio.audioService.isPlaying()) {
                                    if (this.radio.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.radio.audioService.isPaused()) {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                this.radio.audioCacheService.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached flags are reconciled, by the same rules
                    // as above.
                    int count = this.radio.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem track = this.radio.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (this.radio.audioCacheService.hasEntry(uri)) {
                                CacheItem item = this.radio.audioCacheService.getItem(uri);
                                if (item.cached) {
                                    if (enabled && this.radio.cachedFileExists(item.fileName)) {
                                        continue;
                                    }

                                    this.radio.audioCacheService.setFlag(uri, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (enabled && this.radio.cachedFileExists(item.fileName)) {
                                        this.radio.audioCacheService.setFlag(uri, true);
                                    } else {
                                        this.radio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.radio.playlist != null) {
                AudioCacheService service = this.radio.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.radio.recyclerView != null) {
                RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Sends both outcomes of a track info task to showTrackInfo. An error shows the item without
     * stats; a stream error with ERROR_IO or ERROR_PARSE also keeps the URL in lastBadHtml.
     */
    private class IStreamStatsResponder implements StreamInfoTask2.DownloadListener2, TrackInfoListener {
        private AudioItem item;

        /**
         * Keeps the item the request was made for, so the dialog shows that item even if
         * trackInfoItem has changed since.
         */
        public IStreamStatsResponder(AudioItem item) {
            this.item = item;
        }

        public final void onError(String uri, int code) {
            if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE) {
                Radio252393.this.lastBadHtml = uri;
            }
            Radio252393.this.showTrackInfo(this.item, null);
        }

        /**
         * Stats from a stream fetch. showTrackInfo adds the stats text unless this is the shared
         * empty instance.
         */
        public final void onStreamStats(StreamStats stats) {
            Radio252393.this.showTrackInfo(this.item, stats);
        }

        /**
         * Info that is not StreamStats shows artist, album and year with no stats text.
         */
        public final void onTrackInfo(TrackInfo info) {
            Radio252393.this.showTrackInfo(this.item, info);
        }
    }
}
