package com.mivorio.dev542436.app514676;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The same instance serves as button click listener, row click listener and row context-menu
 * listener, because refreshAdapter passes this three times to PlaylistAdapter.
 */
public class Radio252342 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean retainFlag = true;
    private int toolbarBackgroundColor;
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background reconciliation of cache entries. onStop cancels it with interruption and drops
     * the reference so that a stale task cannot touch the list later.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean playlistExpandable;
    /**
     * When true, track 0 is started as soon as both the playlist and the bound service exist.
     * Every consumer clears it after use, so the automatic start happens at most once per request.
     */
    private boolean pendingAutoPlay;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress that arrived before the options menu existed.
     * onCreateOptionsMenu replays it once refreshMenuItem is found; the flag is also saved with
     * the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item survives in the options menu. It is set together with
     * playlistExpandable, so only playlists the manager can expand offer a refresh action.
     */
    private boolean needRefreshAction;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    int accentColor = -1;
    /**
     * Together with pendingTrackIndex this remembers the requested sound type (1 ringtone, 2
     * notification, 3 alarm) and the row while a permission dialog or the settings screen is open.
     * -1 means nothing is pending, and every exit path of those flows resets both fields to -1.
     */
    private int pendingPermissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerMode;
    /**
     * True while the info dialog (id 2) is meant to be on screen. It is saved and restored so the
     * dialog content survives recreation, and the dialog's OK and cancel handlers set it back to
     * false.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The trackInfo* fields hold the content of the info dialog. showTrackInfo fills them,
     * onPrepareDialog reads them, and onSaveInstanceState/onCreate carry them across recreation,
     * so the dialog can be rebuilt without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The row whose info is being fetched while the progress dialog is up. A non-null value after
     * recreation makes onCreate treat track info as still in progress, and onPrepareDialog(3)
     * starts the lookup again.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Written by the stream-info error callback and read by isNewUrl; volatile so that a write
     * from a task callback thread is seen by the UI thread. A URL stored here is not queried again
     * and gets empty stats instead.
     */
    volatile String lastFailedUrl;
    private TrackInfoLoader trackInfoLoader;
    private Toast toast = null;
    private int textColor;
    private int accentTextColor;
    /**
     * playerBound is true only between onServiceConnected and unbinding. playerBindRequested
     * blocks a second bindService while the first is still connecting; onStop clears both after
     * unbinding.
     */
    private boolean playerBound;
    private boolean playerBindRequested;
    private boolean cacheServiceBound;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared on every onPause, so it is true
     * only during the stop that follows a configuration-change retain.
     */
    private boolean retainingConfiguration;
    /**
     * These four flags gate both the context-menu entries and the matching actions in
     * onContextItemSelected. The constructor leaves only sharing enabled.
     */
    private boolean ringtoneAllowed;
    private boolean notificationSoundAllowed;
    private boolean alarmSoundAllowed;
    private boolean shareAllowed;
    private boolean shareActionVisible;
    /**
     * Toggled on each blink tick; it names the visibility applied on the next tick, not the
     * current one.
     */
    private boolean playingTextBlinkVisible;
    private BlinkTimer blinkTimer;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity. showTrackInfo uses it to move work from task callbacks onto that thread.
     */
    private final Handler handler;
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation;
    /**
     * Row index taken from the launch intent extra "AutoPlayTrack". -1 means no request; consumers
     * reset it to -1 after acting on it.
     */
    private int autoPlayTrack;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Posted with a one-second delay and reposted by itself only while the service reports
     * playing, so a pause or stop ends the update chain on its own.
     */
    private Runnable progressRunnable;

    /**
     * All callbacks are built here rather than in onCreate, so the connection objects exist before
     * the first bindService and stay the same instances for unbindService.
     */
    public Radio252342() {
        this.playerMode = PlayerType.STREAM;
        // Both text colours start from the same fixed value; applyThemeColors, called at the end
        // of onCreate and from onToolbarSwatchReady, replaces them.
        this.textColor = -536870913;
        this.accentTextColor = -536870913;
        this.playerBound = false;
        this.playerBindRequested = false;
        this.ringtoneAllowed = false;
        this.notificationSoundAllowed = false;
        this.alarmSoundAllowed = false;
        this.shareAllowed = true;
        this.shareActionVisible = true;
        this.playingTextBlinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder must be a ServiceBinder; any other binder type fails the cast with
                // ClassCastException. The service comes from its serviceRef holder, and the null
                // checks below allow for that holder returning null.
                Radio252342.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Radio252342.this.playerBound = true;
                // Runs before the playlist reconciliation, so title and time already reflect
                // whatever the service is playing even when the playlists differ.
                Radio252342.this.updatePlaybackUi();
                // A paused service shows blinking time text.
                if(Radio252342.this.audioService != null && Radio252342.this.isPlaybackActive() && Radio252342.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Radio252342.this.startBlinking();
                }

                // Reconciliation: when the service holds a non-empty playlist that isSamePlaylist
                // matches, the activity adopts the service's instance so index and state agree.
                // When the service holds nothing or an empty list, the activity's playlist is
                // handed over. A different non-empty playlist in the service is left alone.
                if(Radio252342.this.playlist != null && Radio252342.this.audioService != null) {
                    Playlist servicePlaylist = Radio252342.this.audioService.getPlaylist();
                    if(servicePlaylist != null && servicePlaylist.size() != 0) {
                        if(Radio252342.this.playlist.isSamePlaylist(servicePlaylist)) {
                            // Replacing the field with the service's object means later index and
                            // mode changes on either side affect one shared instance. The adapter
                            // is switched too, so rows show the service's state.
                            Radio252342.this.playlist = servicePlaylist;
                            // playerType is set to 3 and autoplay is turned off whenever this
                            // activity adopts or hands over a playlist, keeping the service in the
                            // same mode as the play intents sent later.
                            Radio252342.this.audioService.playerType = 3;
                            Radio252342.this.audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) Radio252342.this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Radio252342.this.audioService.setPlaylist(Radio252342.this.playlist);
                        Radio252342.this.audioService.playerType = 3;
                        Radio252342.this.audioService.setAutoPlay(false);
                    }

                    // A pending auto-play track takes precedence over a pending refresh. Both
                    // branches clear pendingAutoPlay so that only one track is started.
                    if(Radio252342.this.autoPlayTrack >= 0) {
                        Radio252342.this.playTrack(Radio252342.this.autoPlayTrack);
                        Radio252342.this.autoPlayTrack = -1;
                        Radio252342.this.pendingAutoPlay = false;
                    } else if(Radio252342.this.pendingAutoPlay) {
                        Radio252342.this.playTrack(0);
                        Radio252342.this.pendingAutoPlay = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy
                // nulls it.
                Radio252342.this.playerBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // Same binder convention as the player connection: a ServiceBinder whose
                // serviceRef supplies the service object.
                Radio252342.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Radio252342.this.cacheServiceBound = true;
                // preload of the shared cache file runs before switchTo names this activity's own
                // cache file; the two calls keep that order.
                Radio252342.this.audioCacheService.preload("audio_cache.dat");
                Radio252342.this.audioCacheService.switchTo("Radio252342_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Radio252342.this.cacheServiceBound = false;
                // trackInfoLoader is cleared because it depends on the cache service that just
                // went away.
                Radio252342.this.trackInfoLoader = null;
            }
        };
        // Each tick flips currentTimeView. Starting with playingTextBlinkVisible false, the first
        // tick sets INVISIBLE and the flag to true, the second sets VISIBLE and the flag to false,
        // and so on. stopBlinking forces VISIBLE afterwards so the text is never left hidden.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if(Radio252342.this.currentTimeView != null) {
                    Radio252342.this.currentTimeView.setVisibility(Radio252342.this.playingTextBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                    Radio252342.this.playingTextBlinkVisible = !Radio252342.this.playingTextBlinkVisible;
                }
            }
        });
        // Mirrors the service position into the seek bar and time text. When the seek bar exists
        // the repost goes through it, otherwise through currentTimeView; either way the view's
        // handler runs the next tick one second later.
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if(Radio252342.this.audioService != null) {
                    if(Radio252342.this.seekBar != null) {
                        int position = Radio252342.this.audioService.getPosition();
                        // getPosition returns -1 when there is no position. The text then shows
                        // "0:00", while the seek bar still receives the raw -1.
                        if(position != -1) {
                            Radio252342.this.seekBar.setProgress(position);
                            Radio252342.this.setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            Radio252342.this.seekBar.setProgress(position);
                            Radio252342.this.setCurrentTimeText("0:00");
                        }

                        if(Radio252342.this.audioService.isPlaying()) {
                            Radio252342.this.seekBar.postDelayed(Radio252342.this.progressRunnable, 1000L);
                        }
                    } else {
                        int position = Radio252342.this.audioService.getPosition();
                        if(position != -1) {
                            Radio252342.this.setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            Radio252342.this.setCurrentTimeText("0:00");
                        }

                        if(Radio252342.this.audioService.isPlaying()) {
                            Radio252342.this.currentTimeView.postDelayed(Radio252342.this.progressRunnable, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the text used for sharing one row. Example: title "Morning", no artist, album "Live",
     * year "1999" gives "Morning (Live, 1999)". An item with no title falls back to its uri, and a
     * null item yields an empty argument. The result is always wrapped in the listening_to string
     * resource.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part lists only non-empty fields, joined by ", "; with all
                // three present it reads "title (artist, album, year)".
                if(hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if(hasArtist) {
                        details = details + artist;
                        if(hasAlbum) {
                            details = details + ", " + album;
                        }

                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    } else if(hasAlbum) {
                        details = details + album;
                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    } else if(hasYear) {
                        details = details + year;
                    }

                    title = details + ")";
                }

                // Remote items also carry their address: a remote item titled "Jazz" produces
                // "Jazz " followed by item.uri. Local items keep only the title text.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return this.getString(com.mivorio.dev542436.app514676.R.string.listening_to, text);
    }

    /**
     * Storage-permission step of setting a sound. The request code doubles as the sound type (1
     * ringtone, 2 notification, 3 alarm) and as the Android permission request code, so
     * onRequestPermissionsResult can map the answer back. The pending fields are written first
     * because the dialog callbacks and the result callback read them later.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        this.pendingPermissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // A rationale dialog appears only when Android reports one is due; its OK button
            // repeats the permission request, while Cancel, other buttons and back clear the
            // pending request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(com.mivorio.dev542436.app514676.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio252342.this.pendingPermissionRequestCode = -1;
                                Radio252342.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field instead of the parameter because the click
                                // arrives later; the field still holds the code stored at entry.
                                ActivityCompat.requestPermissions(Radio252342.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio252342.this.pendingPermissionRequestCode);
                                return;
                            default:
                                Radio252342.this.pendingPermissionRequestCode = -1;
                                Radio252342.this.pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio252342.this.pendingPermissionRequestCode = -1;
                        Radio252342.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale needed, so the request goes out directly. The pending fields stay
                // set until onRequestPermissionsResult consumes and clears them.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Permission already held: maps 1, 2 and 3 to RingtoneManager.TYPE_RINGTONE,
            // TYPE_NOTIFICATION and TYPE_ALARM. Any other code does nothing, and the pending state
            // is cleared in every case.
            switch(requestCode) {
                case 1:
                    this.setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            this.pendingPermissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load this screen's JSON file. maxAgeMillis is the age
     * limit passed to it: 86,400,000 ms, which is 24 hours, on normal starts, and 0 from onCreate
     * while track info is shown. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED;
     * the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252342.PlaylistManager.action.LOAD", null, this, Radio252342_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252342_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Called by the info task listeners and by the asset failure path. The task and pending item
     * are cleared at once, and the UI work is posted to the handler, which removes the progress
     * dialog, fills the trackInfo fields and shows dialog 2. Stream statistics are used only when
     * info is a StreamStats other than the shared StreamStats.empty() instance, compared by
     * reference.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        final StreamStats stats = info instanceof StreamStats ? (StreamStats) info : null;
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio252342.this.removeDialog(3);
                    String shoutcastText;
                    if(stats != null && stats != StreamStats.empty()) {
                        String separator = System.getProperty("line.separator");
                        // A song title from the stream is appended after a blank line: item title
                        // "Station A" and song "Tune" give "Station A", an empty line, then
                        // "Tune". An empty song title leaves the item title alone.
                        Radio252342.this.trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + separator + separator + stats.getSongTitle() : item.title;
                        // Five lines joined by the platform line separator: online/offline from
                        // status (non-zero means online), current and unique listeners, peak
                        // listeners, max listeners and bitrate.
                        shoutcastText = Radio252342.this.getString(stats.status != 0 ? com.mivorio.dev542436.app514676.R.string.metadata_status_online : com.mivorio.dev542436.app514676.R.string.metadata_status_offline) + separator
                                + Radio252342.this.getString(com.mivorio.dev542436.app514676.R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)) + separator
                                + Radio252342.this.getString(com.mivorio.dev542436.app514676.R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners)) + separator
                                + Radio252342.this.getString(com.mivorio.dev542436.app514676.R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners)) + separator
                                + Radio252342.this.getString(com.mivorio.dev542436.app514676.R.string.metadata_bitrate, Integer.valueOf(stats.bitrate));
                    } else {
                        Radio252342.this.trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    Radio252342.this.trackInfoShoutcast = shoutcastText;
                    // Artist, album and year come from a file's tags; a stream has none, so those
                    // dialog sections stay hidden for it.
                    Radio252342.this.trackInfoArtist = info != null ? info.artist : "";
                    Radio252342.this.trackInfoAlbum = info != null ? info.album : "";
                    Radio252342.this.trackInfoYear = info != null ? info.year : "";
                    Radio252342.this.trackInfoDescription = item.description;
                    // Reset so a freshly fetched dialog opens at the top; onPrepareDialog applies
                    // this value after layout.
                    Radio252342.this.trackInfoScrollY = 0;
                    Radio252342.this.showingTrackInfo = true;
                    Radio252342.this.showDialog(2);
                    Radio252342.this.isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * OK and Cancel share one click listener that tells them apart by which. The cancel listener
     * covers dismissal by back or an outside touch, which fires no button click.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when playing is true and the service holds this activity's
     * playlist; otherwise the play button is shown. Both buttons are looked up lazily, because
     * onStop does not clear them but they may not have been found yet.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        if(playing && this.isPlaybackActive()) {
            showPause = true;
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(com.mivorio.dev542436.app514676.R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(com.mivorio.dev542436.app514676.R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False for a null URL and for the URL stored after the last IO or parse failure. With
     * lastFailedUrl null, any non-null URL counts as new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(this.lastFailedUrl);
    }

    /**
     * Needs a bound cache service, a non-empty file name, and a file existing at the path
     * getCachePath gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Write-settings step of setting a sound, used when canWriteSettings is false. OK opens the
     * system screen that grants write-settings access to this package, with request code 50;
     * onActivityResult checks the grant and resumes with the saved code and row.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingPermissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(com.mivorio.dev542436.app514676.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio252342.this.pendingPermissionRequestCode = -1;
                        Radio252342.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                        Radio252342.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio252342.this.pendingPermissionRequestCode = -1;
                        Radio252342.this.pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio252342.this.pendingPermissionRequestCode = -1;
                Radio252342.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service and carries over the playing
     * position. If the service's playlist is neither equal to the activity's current one nor the
     * same playlist as the new one, the method returns without touching the service. Otherwise the
     * current index is recovered, the player state copied, and the new playlist given to the
     * service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                if(!servicePlaylist.equals(this.playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is trusted only while the item at that index matches
                    // the service's current item. Otherwise the current item is searched in the
                    // new list, first by indexOf and then by uri; example: service index 4, but
                    // the playing item now sits at row 2, so row 2 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one outside the new list leaves the new playlist's current
                    // index unchanged.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copied even when the index could not be recovered, so rows show whether the
                // service is playing, paused or stopped.
                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * One Toast instance is created lazily and reused with new text, so consecutive messages
     * replace each other instead of queueing separate toasts. Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * -1 means resolve the color from the toolbar theme. If the theme attribute is missing,
     * textColor keeps its previous value.
     */
    private void applyThemeColors(int color) {
        if(color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, com.mivorio.dev542436.app514676.R.attr.toolbar_theme);
            if(themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.textColor = color;
            }
        } else {
            this.textColor = color;
        }

        // The accent starts equal to the text colour and changes only when the toolbar theme
        // attribute resolves. The tint and text colour below are then applied to play, pause,
        // title, time and stop in turn, each only if that view exists.
        this.accentTextColor = this.textColor;
        int themeResId = ThemeUtils.getThemeResId(this, com.mivorio.dev542436.app514676.R.attr.toolbar_theme);
        if(themeResId != 0) {
            this.accentTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.textColor);
        }

        ImageView playView = (ImageView) this.findViewById(com.mivorio.dev542436.app514676.R.id.play);
        if(playView != null) {
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(com.mivorio.dev542436.app514676.R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) this.findViewById(com.mivorio.dev542436.app514676.R.id.track_title);
        if(titleView != null) {
            titleView.setTextColor(this.textColor);
        }

        TextView timeView = (TextView) this.findViewById(com.mivorio.dev542436.app514676.R.id.time_current);
        if(timeView != null) {
            timeView.setTextColor(this.textColor);
        }

        ImageView stopView = (ImageView) this.findViewById(com.mivorio.dev542436.app514676.R.id.stop);
        if(stopView != null) {
            stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid row, not a live stream,
     * and for the ringtone type a telephony-capable device. Each failure shows a long toast and
     * stops. On success SetRingtoneService receives the item, the playlist folder and the type,
     * and reports back through the RINGTONE_SET and ERROR broadcasts.
     */
    private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
        if(isExternalStorageMounted()) {
            if(this.playlist != null) {
                AudioItem item;
                if(this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(com.mivorio.dev542436.app514676.R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone type is refused without telephony; notification and alarm
                    // sounds still proceed on such devices.
                    if(!this.hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, com.mivorio.dev542436.app514676.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }

                Toast.makeText(this, com.mivorio.dev542436.app514676.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, com.mivorio.dev542436.app514676.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, this.getString(com.mivorio.dev542436.app514676.R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * currentTimeView is looked up lazily and kept; onStop does not clear it, unlike
     * trackTitleView and seekBar.
     */
    private void setCurrentTimeText(String text) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(com.mivorio.dev542436.app514676.R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Sets the playlist index first, so the playlist handed to the service already points at the
     * chosen row. Playback starts only if the adapter has an item at that index and the service
     * object is present. The play intent carries the index in TRACK_INDEX.
     */
    private void playTrack(int trackIndex) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Dropping the cached title view makes the next updatePlaybackUi fetch the service's
            // now-playing text, since that method sets the title only when this field is null.
            this.trackTitleView = null;
            // Not bound yet: the same intent is used to bind, and onServiceConnected refreshes the
            // UI; otherwise the UI is refreshed right away.
            if(!this.playerBound) {
                this.playerBindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            this.updatePlaybackUi();
        }
    }

    /**
     * statusText is stored before the view lookup, so saved state and the Stopped handling see the
     * latest text even when the view cannot be found.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(com.mivorio.dev542436.app514676.R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other value, such as
     * RingtoneManager.TYPE_ALL, throws IllegalArgumentException with "Invalid type: " and the
     * number.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;
        if(ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch(ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameResId = com.mivorio.dev542436.app514676.R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameResId = com.mivorio.dev542436.app514676.R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            nameResId = com.mivorio.dev542436.app514676.R.string.alarm_sound;
        }

        return this.getString(nameResId);
    }

    /**
     * Returns "radio_event", the lowercased activity type joined with "_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a full rebuild of the playlist from the four resource arrays. A fresh playlist shell
     * with the current shuffle mode and repeat OFF is first set as the manager's current playlist,
     * then EXPAND is sent with save-after-expanding on. Refresh progress is shown until
     * PLAYLIST_EXPANDED, or an ERROR carrying ERROR_EXPANDING, hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252342.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio252342_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio252342/radio_playlist_3";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        // The receiver puts back the previous repeat mode once the expanded playlist arrives, so
        // OFF here applies only to the shell.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio252342_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev542436.app514676.R.array.Radio252342_track_files);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev542436.app514676.R.array.Radio252342_track_titles);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev542436.app514676.R.array.Radio252342_track_descriptions);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev542436.app514676.R.array.Radio252342_track_types);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252342_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position. It then consumes one pending automatic start: an explicit
     * autoPlayTrack first, otherwise row 0 when pendingAutoPlay is set.
     */
    private void refreshAdapter() {
        if(this.recyclerView == null) {
            return;
        }

        if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, com.mivorio.dev542436.app514676.R.layout.audio_list_row_radio252342));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreScrollPosition();
        // With no playlist or no service yet, both pending values are kept, so onServiceConnected
        // can act on them later.
        if(this.playlist != null && this.audioService != null) {
            if(this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !samePlaylist): a stopped player always
                // starts the track, a paused one only when it holds another playlist, so a paused
                // session of this list is not restarted. autoPlayTrack is cleared whether or not
                // the track was played.
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                if(!this.pendingAutoPlay) {
                    return;
                }

                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }

            this.pendingAutoPlay = false;
        }
    }

    /**
     * Player-mode preferences live in a private file keyed by a fixed name, not by this class, and
     * hold PLAYLIST_MODE and REPEAT_MODE as enum names.
     */
    private SharedPreferences getPlayerPreferences() {
        return this.getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Takes the shuffle mode from the activity's playlist, then from the service, and falls back
     * to SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Reads "listIndex" from this activity's private preferences, defaulting to row 0, and scrolls
     * there.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if(preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first completely visible row, with -1 (no row fully visible, as with an empty
     * list) saved as 0, plus the playlist's player state name and current index. commit writes
     * synchronously, so values are on disk before the activity goes further.
     */
    private void saveListPosition() {
        if(this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Forces the time text visible after stopping, because the timer may have stopped on an
     * invisible tick.
     */
    private void stopBlinking() {
        if(this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the service holds the same playlist as this activity; most playback UI
     * updates are gated on it so another screen's playback is not mirrored here.
     */
    private boolean isPlaybackActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void resetProgress() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(com.mivorio.dev542436.app514676.R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as having phone service; only a reported PHONE_TYPE_NONE
     * means no telephony.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares against the string value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item known, its action view is expanded right away and the deferred flag
     * cleared; otherwise the flag defers the expansion to onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag even without a menu item, so a later menu creation does not show
     * stale progress.
     */
    private void hideRefreshAction() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    private void startBlinking() {
        if(this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Does nothing unless this activity's playlist is the one in the service. The title is fetched
     * only when trackTitleView is null, the time text is set from the position (-1 shows "0:00"),
     * and the one-second update chain is restarted while playing.
     */
    private void updatePlaybackUi() {
        if(this.audioService != null && this.isPlaybackActive()) {
            if(this.audioService.hasCurrentTrack()) {
                if(this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                this.setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if(this.audioService.isPlaying() && this.currentTimeView != null) {
                    // Removing pending callbacks before posting keeps a single one-second chain no
                    // matter how often this method runs.
                    this.currentTimeView.removeCallbacks(this.progressRunnable);
                    this.currentTimeView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist is set as the manager's current playlist before SAVE is sent; the intent itself
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252342.PlaylistManager.action.SAVE", null, this, Radio252342_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252342_playlist.json");
        Radio252342_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's, then persists it
     * as PLAYLIST_MODE. The toast shows only for a non-empty message, so menu-driven calls passing
     * null stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = this.getPlayerPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode: the service gets the mode through setRepeatMode, the
     * activity's playlist directly, and the preference is saved as REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences preferences = this.getPlayerPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if(position < 0) {
            return;
        }

        this.playTrack(position);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the row, which onContextItemSelected reads back. Only the info entry
     * depends on the item being non-null; the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, com.mivorio.dev542436.app514676.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.mivorio.dev542436.app514676.R.string.audio_context_menu_title);
            }

            if(this.ringtoneAllowed && this.hasPhoneService()) {
                menu.add(1, position, 0, com.mivorio.dev542436.app514676.R.string.audio_context_menu_ringtone);
            }

            if(this.notificationSoundAllowed) {
                menu.add(2, position, 0, com.mivorio.dev542436.app514676.R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmSoundAllowed) {
                menu.add(3, position, 0, com.mivorio.dev542436.app514676.R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareAllowed) {
                menu.add(4, position, 0, com.mivorio.dev542436.app514676.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(com.mivorio.dev542436.app514676.R.string.Radio252342_activity_title);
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
        return this.getResources().getStringArray(com.mivorio.dev542436.app514676.R.array.activity_000_classes);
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

    /**
     * Request code 50 comes from the write-settings screen. If access is now granted and a request
     * is pending, the ringtone flow continues at its storage-permission step; if not, the pending
     * state is dropped. super always runs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingPermissionRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingPermissionRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands the activity's playlist to the service and plays its
     * current index (0 without a playlist); pause and stop send the service's actions; shuffle and
     * repeat toggle modes.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == com.mivorio.dev542436.app514676.R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == com.mivorio.dev542436.app514676.R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == com.mivorio.dev542436.app514676.R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else {
                if(id == com.mivorio.dev542436.app514676.R.id.prev) {
                    // Previous and next go to the service only when it holds this playlist.
                    // Otherwise they just move the playlist's cursor and refresh the rows, without
                    // starting playback.
                    if(this.isPlaybackActive()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        return;
                    }

                    if(this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                        return;
                    }

                    Toast.makeText(this, com.mivorio.dev542436.app514676.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }

                if(id == com.mivorio.dev542436.app514676.R.id.next) {
                    if(this.isPlaybackActive()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    }

                    if(this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                        return;
                    }

                    Toast.makeText(this, com.mivorio.dev542436.app514676.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }

                if(id == com.mivorio.dev542436.app514676.R.id.indicator_shuffle) {
                    // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                    // SEQUENTIAL.
                    if(this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(com.mivorio.dev542436.app514676.R.string.audio_shuffle_is_on));
                        return;
                    }

                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(com.mivorio.dev542436.app514676.R.string.audio_shuffle_is_off));
                    return;
                }

                if(id == com.mivorio.dev542436.app514676.R.id.indicator_repeat) {
                    // A missing playlist or repeat mode counts as OFF, so the first tap gives
                    // ONE_TRACK. The cycle is OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
                    Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch(repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(com.mivorio.dev542436.app514676.R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(com.mivorio.dev542436.app514676.R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(com.mivorio.dev542436.app514676.R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Item id -1 goes to super. Otherwise the item id is a row index and the group id selects the
     * action: 6 info, 1 to 3 sounds, 4 share, 11 to 19 download, playback and cache actions.
     * Unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if(itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        // Only stores the row and shows the progress dialog; onPrepareDialog(3) then starts the
        // actual lookup.
        if(groupId == 6) {
            if(this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if(selected != null) {
                    this.pendingTrackInfoItem = selected;
                    this.showDialog(3);
                }
            }

            return true;
        }

        // Sound groups first need write-settings access where the platform requires it, then
        // storage permission. Each path carries the group number as the sound code.
        switch(groupId) {
            case 1:
                if(this.ringtoneAllowed) {
                    if(this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if(this.notificationSoundAllowed) {
                    if(this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if(this.alarmSoundAllowed) {
                    if(this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if(this.shareAllowed) {
                    Intent shareIntent = null;
                    if(this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if(selected != null) {
                            String text = this.buildNowPlayingText(selected);
                            // Sharing falls back to a listening_to text built around the app name
                            // when the row text comes out empty.
                            String shareText = text.length() == 0 ? this.getString(com.mivorio.dev542436.app514676.R.string.listening_to, AppInfo.getAppName(this, this.accentColor)) : text;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, com.mivorio.dev542436.app514676.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev542436.app514676.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                if(this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if(selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Download-then-play: two separate request codes from RequestCodes.next()
                        // keep the play and load PendingIntents apart. The play intent carries
                        // row, player type, playlist id, manager prefix, optional title and a
                        // PendingIntent that reloads the playlist file.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                        if(currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", Radio252342_PlaylistManager.getPrefix());
                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio252342_PlaylistManager.createLoadIntent(this, "Radio252342_playlist.json");
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(playPendingIntent != null) {
                            // With the cache service present the download starts through a direct
                            // call; otherwise a DOWNLOAD intent carries the same uri, the autoplay
                            // flag and the play PendingIntent.
                            if(this.audioCacheService != null) {
                                this.audioCacheService.startDownload(selected.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, com.mivorio.dev542436.app514676.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if(this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if(selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Download only: through the bound cache service if present, otherwise
                        // through a DOWNLOAD intent with autoplay off.
                        if(this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        } else {
                            this.audioCacheService.download(selected.uri);
                        }
                    }
                }
                break;
            case 13:
                if(this.playlist != null && this.audioCacheService != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if(selected != null) {
                        this.audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            case 14:
            case 15:
                this.playTrack(itemId);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the service holds this playlist and the row is its
                // current index; other rows are ignored.
                if(this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if(this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                if(this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // For the current row playback is stopped first and then its cache size set to
                    // 0; other rows only have their size reset. The list is refreshed only when
                    // something changed.
                    if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if(this.audioCacheService != null) {
                            this.audioCacheService.setSize(this.playlist.getUri(itemId), 0);
                        }

                        changed = true;
                    } else if(this.audioCacheService != null) {
                        this.audioCacheService.setSize(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if(changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if(this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if(selected != null) {
                        // Deletes the cached copy through the bound service, or through a DELETE
                        // intent when no cache service is present.
                        if(this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", selected.uri);
                            this.startService(deleteIntent);
                        } else {
                            this.audioCacheService.delete(selected.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, state is
     * restored before the playlist decision, and the launch intent's autoplay row is read only on
     * a fresh start so recreation does not replay it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(com.mivorio.dev542436.app514676.R.string.Radio252342_activity_title);
        ViewStub controlsStub = (ViewStub) this.findViewById(com.mivorio.dev542436.app514676.R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(com.mivorio.dev542436.app514676.R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            // If inflating yields no view the stub is hidden; otherwise the inflated controls keep
            // no id of their own, since setInflatedId received NO_ID.
            if(controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(com.mivorio.dev542436.app514676.R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(com.mivorio.dev542436.app514676.R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(com.mivorio.dev542436.app514676.R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(com.mivorio.dev542436.app514676.R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved only once; -1 marks "not yet fetched".
        if(this.accentColor == -1) {
            this.accentColor = AppInfo.getAccentColor(this);
        }

        boolean restoringTrackInfo;
        if(savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingTrackInfoItem != null) {
                // A lookup still in progress counts as restoring track info, which makes the
                // playlist load below skip the age limit.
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
            // Restoring the title text puts the last status back before the service reconnects.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();
        if(intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.pendingAutoPlay = false;
        // If the manager is not already busy, an expandable playlist is loaded from its file and a
        // fixed one is built straight from the resource arrays. While the manager is busy, a fresh
        // start only recomputes the expandable flag and shows progress if an expansion is running.
        if(!Radio252342_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev542436.app514676.R.array.Radio252342_track_types, com.mivorio.dev542436.app514676.R.array.Radio252342_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // Normal start: 86,400,000 ms (24 hours) as the age limit; while track info is
                // shown or being restored, 0 is passed.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio252342/radio_playlist_3";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, com.mivorio.dev542436.app514676.R.array.Radio252342_track_files, com.mivorio.dev542436.app514676.R.array.Radio252342_track_titles, com.mivorio.dev542436.app514676.R.array.Radio252342_track_descriptions, com.mivorio.dev542436.app514676.R.array.Radio252342_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = this.getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = this.getClass().getName();
                // Built in place, so the list is filled at once without any broadcast.
                this.playlist = tracks.build();
                this.refreshAdapter();
            }
        } else {
            if(savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev542436.app514676.R.array.Radio252342_track_types, com.mivorio.dev542436.app514676.R.array.Radio252342_track_files);
            }

            if(Radio252342_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // Volume keys on this screen control the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(com.mivorio.dev542436.app514676.R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if(defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }

        // -1 makes applyThemeColors resolve the colour from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the info dialog; its inflated view is kept in trackInfoView for onPrepareDialog
     * and onSaveInstanceState. Dialog 3 is an indeterminate progress dialog whose cancel stops a
     * running task and removes the dialog, so the next showDialog(3) builds it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev542436.app514676.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(com.mivorio.dev542436.app514676.R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        Radio252342.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Radio252342.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(com.mivorio.dev542436.app514676.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Acts only when a task exists. Without one, the cancelled dialog stays
                        // cached and pendingTrackInfoItem is kept.
                        if(Radio252342.this.trackInfoTask != null) {
                            Radio252342.this.trackInfoTask.cancel(true);
                            Radio252342.this.trackInfoTask = null;
                            Radio252342.this.pendingTrackInfoItem = null;
                            Radio252342.this.removeDialog(3);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(com.mivorio.dev542436.app514676.R.menu.radio_list_options_menu, menu);
        // The share item is forced into the action bar with its icon, or removed from the menu
        // when hidden.
        if(this.shareActionVisible) {
            MenuItem shareItem = menu.findItem(com.mivorio.dev542436.app514676.R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.mivorio.dev542436.app514676.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev542436.app514676.R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A progress request that arrived
        // before the menu existed is replayed now that the item is known.
        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(com.mivorio.dev542436.app514676.R.id.refresh);
            if(this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev542436.app514676.R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(com.mivorio.dev542436.app514676.R.id.contentAdLayout));
    }

    /**
     * Cancels the info task with interruption so its listener no longer shows a dialog, and drops
     * the service reference.
     */
    @Override
    public void onDestroy() {
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch(item.getItemId()) {
            // This screen always reports that there is no current track to go to.
            case com.mivorio.dev542436.app514676.R.id.goto_current_track:
                Toast.makeText(this, com.mivorio.dev542436.app514676.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.mivorio.dev542436.app514676.R.id.refresh:
                // The scroll position is saved before the rebuild, so refreshAdapter can restore
                // it once the expanded playlist arrives.
                this.saveListPosition();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case com.mivorio.dev542436.app514676.R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            case com.mivorio.dev542436.app514676.R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            case com.mivorio.dev542436.app514676.R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            case com.mivorio.dev542436.app514676.R.id.share:
                String text = "";
                // Share text preference: the service's now-playing text (unless it equals the
                // no_track string) plus the uri of a remote current item, else the playlist's
                // current row. An empty result falls back to the app name.
                if(this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(com.mivorio.dev542436.app514676.R.string.no_track))) {
                        text = this.getString(com.mivorio.dev542436.app514676.R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                String shareText = text.length() == 0 ? this.getString(com.mivorio.dev542436.app514676.R.string.listening_to, AppInfo.getAppName(this, this.accentColor)) : text;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            // Both shuffle items change the mode but report unhandled, so
            // super.onOptionsItemSelected also receives them.
            case com.mivorio.dev542436.app514676.R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case com.mivorio.dev542436.app514676.R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case com.mivorio.dev542436.app514676.R.id.stop:
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The list position is saved on every pause so a later restart or recreation scrolls back
        // to it.
        super.onPause();
        this.saveListPosition();
        this.retainingConfiguration = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the five dialog sections. Each heading, rule and text is shown only when its value
        // is non-empty and hidden with GONE otherwise, so an empty stream-only result shows just
        // the title and description.
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(com.mivorio.dev542436.app514676.R.id.title_text);
                if(titleText != null) {
                    // An empty or null title shows the track_has_no_title string.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(com.mivorio.dev542436.app514676.R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(com.mivorio.dev542436.app514676.R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(com.mivorio.dev542436.app514676.R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(com.mivorio.dev542436.app514676.R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(com.mivorio.dev542436.app514676.R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(com.mivorio.dev542436.app514676.R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(com.mivorio.dev542436.app514676.R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(com.mivorio.dev542436.app514676.R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(com.mivorio.dev542436.app514676.R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(com.mivorio.dev542436.app514676.R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(com.mivorio.dev542436.app514676.R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(com.mivorio.dev542436.app514676.R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(com.mivorio.dev542436.app514676.R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(com.mivorio.dev542436.app514676.R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(com.mivorio.dev542436.app514676.R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(com.mivorio.dev542436.app514676.R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(com.mivorio.dev542436.app514676.R.id.scrollview);
                        if(scrollView != null) {
                            // The scroll is posted so it runs after layout; scrolling before
                            // measurement would have no content height to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio252342.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // Starts the lookup for the progress dialog. Live streams use StreamInfoTask2 unless
            // the URL failed before; assets use AssetInfoTask on a file descriptor from the app
            // assets; other items use StreamInfoTask. Every successful path ends in showTrackInfo.
            final AudioItem item = this.pendingTrackInfoItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    if(this.isNewUrl(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        StreamInfoTask2.DownloadListener2 streamListener = new StreamInfoTask2.DownloadListener2() {
                            @Override
                            public void onStreamStats(StreamStats stats) {
                                Radio252342.this.showTrackInfo(item, stats);
                            }

                            @Override
                            public void onError(String uri, int code) {
                                // Only IO and parse failures record the URL, so other error codes
                                // allow another attempt later.
                                if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE) {
                                    lastFailedUrl = uri;
                                }
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(3);
                                Toast.makeText(Radio252342.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        };
                        StreamInfoTask2 streamTask = new StreamInfoTask2(streamListener);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }

                    // A known-bad or null URL skips the network and shows the dialog with empty
                    // stats at once.
                    this.showTrackInfo(item, StreamStats.empty());
                    return;
                }

                this.pendingTrackInfoItem = item;
                TrackInfoListener infoListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        Radio252342.this.showTrackInfo(item, info);
                    }
                };
                if(item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    this.trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // A null or empty folder leaves the bare name; folder "radio" with uri
                        // "a.mp3" opens "radio/a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if(this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio252342.this.showTrackInfo(item, StreamStats.empty());
                                }
                            });
                        }
                    }

                    return;
                }

                StreamInfoTask urlTask = new StreamInfoTask(infoListener);
                this.trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }

            // No item: the removal is posted so it runs after onPrepareDialog returns, instead of
            // removing the dialog in the middle of its own preparation.
            if(this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio252342.this.removeDialog(3);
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
        // Codes 1 to 3 are the sound codes used as permission request codes. A grant in the first
        // result resumes with the stored row; the pending state is cleared afterwards on every
        // path, including codes passed to super.
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingPermissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react: ads are refreshed, an EXPANDED status triggers a new
        // expand, and a SAVED status reloads the file with the 24-hour age limit.
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio252342_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }

            if(status == PlaylistStatus.SAVED) {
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the next stop belongs to a configuration change; onPause resets it.
        this.retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when present, so its absence on restore means no lookup
        // was in progress.
        if(this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's scroll offset is read only while it is shown and its view exists. Otherwise
        // the key is not written, and onCreate restores the default 0.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(com.mivorio.dev542436.app514676.R.id.scrollview);
            if(scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // playerMode is refreshed from preferences on every start.
        this.playerMode = PodcastPreferences.getPlayerType(this);
        // Binds with a START intent and PLAYER_TYPE 3 unless already bound or connecting. The
        // callback in the constructor then reconciles playlists and handles pending automatic
        // starts.
        if(!this.playerBound && !this.playerBindRequested) {
            this.playerBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // and nulls them, so every start registers each receiver exactly once.
        if(this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252342.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252342.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252342.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252342.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Brings the UI up to date for an already-bound service; a new binding updates it again in
        // the connection callback.
        this.updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves only expandable playlists, and only if the manager is not already saving, so two
        // saves of the same file are not requested.
        if(this.playlistExpandable && !Radio252342_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if(this.blinkTimer != null) {
            this.blinkTimer.stop();
        }

        // Unbinds only after a completed connection and resets both flags, so the next onStart
        // binds again.
        if(this.playerBound) {
            this.unbindService(this.playerConnection);
            this.playerBound = false;
            this.playerBindRequested = false;
        }

        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Stops the one-second chain; it would otherwise keep posting while the screen is not
        // visible.
        if(this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressRunnable);
        }

        // Cached title and seek bar views are dropped so they are looked up again after the
        // restart.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 leaves the controls colour unchanged; the foreground is still
        // applied, and -1 there means the theme colour.
        if(backgroundColor != -1) {
            this.toolbarBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(com.mivorio.dev542436.app514676.R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.toolbarBackgroundColor);
            }
        }

        this.applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(com.mivorio.dev542436.app514676.R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED swap in the manager's current playlist
     * while keeping the previous repeat and shuffle modes; NOT_LOADED starts an expansion; an
     * ERROR with ERROR_EXPANDING hides refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev542436.app514676.Radio252342.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced. No service gives false; a service
                // with no playlist gives true; a service holding the same playlist as the old
                // activity playlist gives true; a different one gives false.
                boolean useNewPlaylist = !(Radio252342.this.audioService == null || Radio252342.this.audioService.getPlaylist() != null && !Radio252342.this.audioService.getPlaylist().isSamePlaylist(Radio252342.this.playlist));
                // Modes are captured before the swap because the loaded playlist replaces the
                // field that holds them.
                Playlist.RepeatMode repeatMode = Radio252342.this.playlist != null && Radio252342.this.playlist.repeatMode != null ? Radio252342.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio252342.this.getPlaylistMode();
                Playlist loaded = Radio252342_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    Radio252342.this.playlist = loaded;
                    Radio252342.this.playlist.repeatMode = repeatMode;
                    Radio252342.this.playlist.shuffleMode = shuffleMode;
                    Radio252342.this.syncServicePlaylist(Radio252342.this.playlist);
                    Radio252342.this.refreshAdapter();
                    // The loaded playlist is saved straight back through the manager, which also
                    // makes it the manager's current playlist.
                    Radio252342.this.savePlaylist();
                    if(useNewPlaylist) {
                        Radio252342.this.audioService.setPlaylist(Radio252342.this.playlist);
                        Radio252342.this.audioService.playerType = 3;
                    }

                    Radio252342.this.updatePlaybackUi();
                    // A paused service resumes blinking, since the earlier Paused broadcast may
                    // have arrived before this playlist was in place.
                    if(Radio252342.this.audioService != null && Radio252342.this.isPlaybackActive() && Radio252342.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio252342.this.startBlinking();
                    }
                }

                return;
            }

            if("com.mivorio.dev542436.app514676.Radio252342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio252342.this.expandPlaylist();
                return;
            }

            if("com.mivorio.dev542436.app514676.Radio252342.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean useNewPlaylist = !(Radio252342.this.audioService == null || Radio252342.this.audioService.getPlaylist() != null && !Radio252342.this.audioService.getPlaylist().isSamePlaylist(Radio252342.this.playlist));
                Playlist.RepeatMode repeatMode = Radio252342.this.playlist != null && Radio252342.this.playlist.repeatMode != null ? Radio252342.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio252342.this.getPlaylistMode();
                Playlist expanded = Radio252342_PlaylistManager.getCurrentPlaylist();
                if(expanded != null) {
                    Radio252342.this.playlist = expanded;
                    Radio252342.this.playlist.repeatMode = repeatMode;
                    Radio252342.this.playlist.shuffleMode = shuffleMode;
                    Radio252342.this.syncServicePlaylist(Radio252342.this.playlist);
                    Radio252342.this.refreshAdapter();
                    if(useNewPlaylist) {
                        Radio252342.this.audioService.setPlaylist(Radio252342.this.playlist);
                        Radio252342.this.audioService.playerType = 3;
                    }
                }

                // Progress is hidden even when the manager returned no playlist.
                Radio252342.this.hideRefreshAction();
                return;
            }

            if(!"com.mivorio.dev542436.app514676.Radio252342.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev542436.app514676.Radio252342.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_EXPANDING:
                            Radio252342.this.hideRefreshAction();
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
     * Ignores every broadcast unless the service holds this activity's playlist. State changes
     * update title, buttons, time and blinking, then refresh the rows; position, now-playing and
     * error broadcasts update the time text or the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!Radio252342.this.isPlaybackActive()) {
                return;
            }

            if("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
                switch(AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button and resets the time before any position
                    // arrives.
                    case Preparing:
                        if(Radio252342.this.audioService != null) {
                            Radio252342.this.setTrackTitle(Radio252342.this.audioService.getNowPlayingText());
                        }

                        Radio252342.this.updatePlayPauseButtons(true);
                        Radio252342.this.stopBlinking();
                        if(Radio252342.this.seekBar != null) {
                            Radio252342.this.seekBar.setProgress(0);
                        }

                        Radio252342.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Radio252342.this.resetProgress();
                        Radio252342.this.updatePlayPauseButtons(false);
                        Radio252342.this.stopBlinking();
                        // On stop the title is cleared, unless it already shows the no_track
                        // string.
                        if(Radio252342.this.statusText != null && !Radio252342.this.statusText.equals(Radio252342.this.getString(com.mivorio.dev542436.app514676.R.string.no_track))) {
                            Radio252342.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing runs the full update, which also restarts the one-second time
                        // chain.
                        Radio252342.this.updatePlaybackUi();
                        Radio252342.this.updatePlayPauseButtons(true);
                        Radio252342.this.stopBlinking();
                        break;
                    case Paused:
                        Radio252342.this.updatePlayPauseButtons(false);
                        Radio252342.this.startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows are refreshed after every state change so each row's playing marker follows
                // the service.
                RecyclerView.Adapter adapter = Radio252342.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // The seek bar is updated only when it was found earlier; the time text is updated
            // either way.
            if("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
                if(Radio252342.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    Radio252342.this.seekBar.setProgress(position);
                    Radio252342.this.setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }

                int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                Radio252342.this.setCurrentTimeText(TimeFormatter.format(position));
                return;
            }

            if("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                if(nowPlaying != null && nowPlaying.length() != 0) {
                    // While stopped, a new now-playing text is blanked unless the title already
                    // shows no_track, matching the Stopped handling; a null or empty text shows
                    // no_track.
                    if(Radio252342.this.audioService != null && Radio252342.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio252342.this.statusText != null
                            && !Radio252342.this.statusText.equals(Radio252342.this.getString(com.mivorio.dev542436.app514676.R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Radio252342.this.getString(com.mivorio.dev542436.app514676.R.string.no_track);
                }

                Radio252342.this.setTrackTitle(nowPlaying);
                return;
            }

            // TRACK_CHANGED takes no action here; ERROR shows its message in place of the title.
            if(!"com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    Radio252342.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles cache entries with files on disk and with the player on a background thread.
     * doInBackground returns whether any entry changed, and onPostExecute refreshes the rows only
     * in that case and only if not cancelled. It reads all state through its activity field.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio252342 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if(currentPlaylist != null && this.activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if(this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // For another playlist, AudioItem.empty() stands in as the playing item, so no
                    // row of this list takes the playing branch.
                    AudioItem playingItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for(int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            if(this.activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A cached flag is cleared when caching is off or the file is
                                // gone. A DOWNLOADED entry is marked cached if its file exists and
                                // caching is on, or reset to NONE otherwise.
                                if(cacheItem.cached) {
                                    if(!(cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only with auto-download on and
                                // for downloadable, non-live items.
                                if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isPlayingItem)) {
                                    this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry mirrors the player: streaming or playing
                            // while playing, PAUSED while paused. Any other player state leaves
                            // the entry alone.
                            if(samePlaylist && isPlayingItem) {
                                CacheItem.CacheState newState;
                                if(this.activity.audioService.isPlaying()) {
                                    newState = this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if(!this.activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                this.activity.audioCacheService.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the cached flags and DOWNLOADED states are reconciled;
                    // playback states are left as they are.
                    int count = this.activity.playlist.size();
                    for(int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            if(this.activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if(cacheItem.cached) {
                                    if(cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setFlag(uri, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if(this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // No refresh when cancelled, when nothing changed, or when the list view is gone.
            if(!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
