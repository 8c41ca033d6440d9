/*
 * Shows a list of radio tracks and streams and controls their playback through a bound
 * AudioService, with an AudioCacheService for downloaded copies. The playlist is built at once
 * from resource arrays, or loaded and expanded by Radio252349_PlaylistManager, which reports back
 * through local broadcasts that PlaylistManagerReceiver handles. AudioServiceReceiver and the
 * once-a-second progressUpdater keep the title, time, seek bar and play/pause buttons in step with
 * the service, but only while the service holds this activity's playlist. The service is bound and
 * the receivers are registered in onStart, and all of them are released in onStop. Context-menu
 * entries open a track-info dialog, start a permission flow that ends in SetRingtoneService, share
 * a track, or drive cache downloads.
 */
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

import java.io.File;
import java.io.IOException;

public class Radio252349 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it about the "material"
     * parent.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private int toolbarColor;
    /**
     * The text last passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation, and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the
     * no_track string.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. It is null before the
     * first connection, so nearly every playback path checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Tracks the cache-service binding; cacheConnection sets it on connect and clears it on
     * disconnect.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The cache reconciliation task, if one is running; onStop cancels it and drops the reference.
     */
    private Radio252349.CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. onSaveInstanceState saves it and
     * onPrepareDialog reapplies it with a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * These fields hold what the track-info dialog displays. Either the track-info listener or
     * showTrackInfo fills them, and they survive recreation through the saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog shows. It is non-null only
     * between the menu choice and the lookup's result, cancellation or failure.
     * onSaveInstanceState writes it only when set.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup. Cancelling the progress dialog cancels it, and so does onDestroy.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * The last stream URL whose stats lookup failed with an IO or parse error. A new request for
     * the same URL skips the network and shows empty stats. It is volatile because the lookup
     * callbacks write it.
     */
    volatile String lastBadUrl;
    /**
     * True when the track-type and track-file resource arrays describe an expandable playlist. In
     * that case the playlist manager loads, expands and saves it under PLAYLIST_FILENAME instead
     * of the activity building it directly.
     */
    private boolean playlistExpandable;
    /**
     * When true and no launch track is pending, the first chance to play (service connect or
     * playlist refresh) starts track 0, and the flag is then cleared.
     */
    private boolean pendingAutoPlay;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
     */
    private boolean retainingConfig;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, whose action view serves as the progress spinner. It is null before
     * the menu exists and when needsRefresh removed the item.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner start requested before the menu existed, so that onCreateOptionsMenu can
     * replay it.
     */
    private boolean startProgressOnReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and restored after rotation.
     */
    private boolean needsRefresh;
    /**
     * True while the track-info dialog is up; the dialog's OK and cancel handlers clear it.
     * onCreate reads the saved value to choose the playlist load age.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoLoader infoLoader;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo, and it is passed on when building
     * the app-name share text.
     */
    int accentColor = -1;
    /**
     * The REQUEST_SET_* code and playlist position carried through the write-settings and
     * storage-permission dialogs. -1 in either field means nothing is pending, and every exit path
     * of those dialogs resets both.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the old one instead of queuing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Default colours for text and icons in the controls bar, used until applyThemeColor resolves
     * colours from the toolbar theme.
     */
    private int textColor = 0xdfffffff;
    private int accentTextColor = 0xdfffffff;
    /**
     * serviceBound becomes true only when the connection callback fires. bindRequested guards
     * against calling bindService a second time while that callback is still pending. onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the context-menu sound and share entries. Each handler in
     * onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Whether onCreateOptionsMenu pins the share action to the toolbar or removes it.
     */
    private boolean showShareAction = true;
    /**
     * Visibility phase for the blinking time display; timeBlinker flips it on each tick.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created on the thread that constructs the activity. It posts dialog removals and
     * showTrackInfo work so that they run after the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * A track index from the launch intent, or -1. It is consumed, and reset to -1, by whichever
     * of onServiceConnected or refreshPlaylistView first handles it while the service is present.
     */
    private int autoPlayTrack = -1;
    
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, final IBinder service) {
            // The binder exposes the service through serviceRef. get() may return null, which the
            // later checks in this method allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes title, time and buttons at once, instead of waiting for the service's next
            // broadcast.
            updateNowPlayingUi();
            // A playlist that was already paused when the activity reconnects gets its time
            // display blinking again, the same way a Paused broadcast would.
            if (audioService != null && isPlaylistPlaying() && 
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }
            
            // The service's playlist is reconciled with this one. An empty service gets this
            // playlist without autoplay. If the service already holds the same playlist, the
            // activity adopts the service's instance so that index and state match playback, and
            // points the adapter at it. A different playlist in the service is left alone.
            if (playlist != null) {
                if (audioService != null) {
                    final Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                    } else {
                        if (playlist.isSamePlaylist(audioServicePlaylist)) {
                            playlist = audioServicePlaylist;
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(audioServicePlaylist);
                            }
                        }
                    }
                    // A track requested by the launch intent takes precedence over
                    // pendingAutoPlay. Both are cleared afterwards, so a later reconnect does not
                    // start playback again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    } else {
                        if (pendingAutoPlay) {
                            playTrack(0);
                            pendingAutoPlay = false;
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service is taken from the binder the same way as the audio service.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // File names used by the cache service for its stored data.
            cacheService.preload("audio_cache.dat");
            cacheService.switchTo("Radio252349_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The loader is dropped with the connection.
            infoLoader = null;
        }
    };
    
    /**
     * Each tick shows or hides the time view, so a running timer makes it blink. It is started for
     * the Paused state and stopped, with the view forced visible again, for Preparing, Playing and
     * Stopped.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                // The view is set from the old phase before the flip. Starting from false, the
                // first tick hides the time, the second shows it, and so on.
                timeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    
    /**
     * Builds the "listening to" share text for an item. With a title, any of artist, album and
     * year are appended in parentheses, separated by commas. For example, title "Song", artist "A"
     * and year "1999" give "Song (A, 1999)", and year alone gives "Song (1999)". Remote items also
     * get their URI appended after a space. Without a title the URI alone is used, and a null item
     * gives an empty name. The result is always wrapped in the listening_to format string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                
                if (hasArtist || hasAlbum || hasYear) {
                    String namePart;
                    StringBuilder sb;
                    
                    // The opening parenthesis is added here and the closing one after the
                    // branches, so every combination of artist, album and year ends up in one
                    // bracket.
                    namePart = name + " (";
                    if (hasArtist) {
                        namePart += artist;
                        if (hasAlbum) {
                            namePart += ", " + album;
                        }
                        if (hasYear) {
                            sb = new StringBuilder();
                            sb.append(namePart);
                            sb.append(", ");
                            sb.append(year);
                            namePart = sb.toString();
                        }
                    } else {
                        if (hasAlbum) {
                            namePart += album;
                            if (hasYear) {
                                sb = new StringBuilder();
                                sb.append(namePart);
                                sb.append(", ");
                                sb.append(year);
                                namePart = sb.toString();
                            }
                        } else if (hasYear) {
                            sb = new StringBuilder();
                            sb.append(namePart);
                            sb.append(year);
                            namePart = sb.toString();
                        }
                    }
                    namePart += ")";
                    
                    name = namePart;
                }
                
                // Remote items carry their address, so a shared text can be opened by the
                // recipient. For example, "Song (A)" becomes "Song (A) " followed by the URI.
                if (item.isRemote()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;
                }
                
                nowPlaying = name;
            } else {
                String source = item.uri;
                if (source != null && source.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        
        return getString(R.string.listening_to, nowPlaying);
    }
    
    /**
     * Stores the text before touching the view, so a title set while the view is missing is still
     * saved and restored. The view is looked up lazily and cached in titleView.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }
    
    /**
     * Looks up the time view lazily and caches it; the text is dropped if the layout has no time
     * view.
     */
    private void setTimeText(String time) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(time);
        }
    }
    
    /**
     * Selects the track in the playlist, then plays it only if the adapter returns an item and the
     * service exists. In that case it hands this playlist to the service, sends the service's PLAY
     * action with the index as TRACK_INDEX, and binds if not yet bound. Without a service the
     * index still moves but nothing plays.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(track) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE;
                audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", track);
                startService(serviceIntent);
                // updateNowPlayingUi reads the title from the service only when titleView is null.
                // Clearing it here makes the next refresh show the new track's title.
                titleView = null;
                
                // If not bound, the connection callback performs the UI refresh; if already bound,
                // it happens now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }
    
    /**
     * Polls the service for the playback position and reposts itself every 1000 ms only while the
     * service reports playing, so the chain ends on its own after pause or stop. A position of -1
     * shows "0:00". With a seek bar, the bar is moved and the repost goes through it; otherwise
     * only the time text changes and the repost goes through timeView.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
    
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        // The seek bar is given the -1 as it is, while the text shows "0:00".
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
    
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reconciles the cache service's entries for this playlist with the files on disk and with the
     * player's state, on a background thread. It returns whether any entry changed, and
     * onPostExecute then redraws the list. All data is read through activity, which must be
     * assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Radio252349 activity;

        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean updated = false;

            // Nothing is reconciled unless both the playlist and a bound cache service exist;
            // otherwise the task returns false.
            if (activity.playlist != null && activity.cacheService != null) {
                final boolean cachingEnabled = CacheSettings.isCacheEnabled();
                final boolean enablePreCache = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // The live current item is used only when the service holds this same
                    // playlist. Otherwise AudioItem.empty() serves as the comparison item, and
                    // useCurrent stays false.
                    boolean useCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack;
                    if (useCurrent) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }

                    int numTracks = activity.playlist.size();

                    for (int i = 0; i < numTracks; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean isCurrent = item.isSameAs(currentTrack);

                            // Only URIs the cache service already has an entry for are reconciled;
                            // unknown tracks are skipped.
                            if (activity.cacheService.hasEntry(fileName)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fileName);
                                // An entry marked cached counts as present only if caching is
                                // enabled, it has a non-empty file name, and that file exists
                                // under the cache path. If not, the flag is cleared. For example,
                                // with caching switched off, every cached flag is cleared.
                                if (cacheItem.cached) {
                                    boolean cacheExists = cachingEnabled &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists();
                                    if (!cacheExists) {
                                        activity.cacheService.setFlag(fileName, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheExists = cachingEnabled &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists();
                                    if (cacheExists) {
                                        activity.cacheService.setFlag(fileName, true);
                                    } else {
                                        activity.cacheService.setState(fileName, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                // The state comes from cacheItem as it was fetched above.
                                CacheItem.CacheState state = cacheItem.state;
                                // Unless pre-caching is on and the entry is QUEUED, any PLAYING or
                                // STREAMING entry other than the live current track is set to
                                // STOPPED. A QUEUED entry with pre-caching on is downloaded
                                // instead, provided it is downloadable and not a live stream.
                                if (!enablePreCache || state != CacheItem.CacheState.QUEUED) {
                                    if (state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) {
                                        if (!useCurrent || !isCurrent) {
                                            activity.cacheService.setState(fileName,
                                                    CacheItem.CacheState.STOPPED);
                                            updated = true;
                                        }
                                    }
                                } else {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                            }

                            // The live current track takes its state from the service: STREAMING
                            // or PLAYING while playing, PAUSED while paused. In any other service
                            // state, continue leaves the entry as it is and does not count a
                            // change.
                            if (useCurrent && isCurrent) {
                                if ((activity.audioService.isPlaying())) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(fileName,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(fileName,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(fileName,
                                            CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service there is no live state to mirror, so only the
                    // cached flags are checked against disk. Both continue statements skip entries
                    // that need no change, so they are not counted.
                    int numTracks = activity.playlist.size();

                    for (int i = 0; i < numTracks; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;

                            if (activity.cacheService.hasEntry(fileName)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fileName);
                                if (cacheItem.cached) {
                                    boolean cacheExists = cachingEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists();
                                    if (!cacheExists) {
                                        activity.cacheService.setFlag(fileName, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheExists = cachingEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists();
                                    if (cacheExists) {
                                        activity.cacheService.setFlag(fileName, true);
                                    } else {
                                        activity.cacheService.setState(fileName, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return updated;
        }

        @Override
        protected final void onPostExecute(Boolean updated) {
            // Results of a cancelled task are discarded. notifyDataSetChanged redraws every row,
            // because any entry may have changed.
            if (!isCancelled() && updated) {
                if (activity.playlistView != null) {
                    final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the audio service's local broadcasts into the controls. Every broadcast is ignored
     * unless the service holds this activity's playlist. STATE_CHANGED moves the buttons, blinker,
     * seek bar and title and then redraws the list; the other actions update position, title or
     * error text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant, because Enum.valueOf throws
                // for any other string or for null.
                final String stateText = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
                
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                // Preparing already shows the pause button and a zeroed position, so the controls
                // respond before playback actually begins.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (timeBlinker != null) {
                        if (timeView != null) {
                            timeBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                    
                case Stopped:
                    // The seek bar is looked up lazily here because onStop clears the cached
                    // reference.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (timeBlinker != null) {
                        if (timeView != null) {
                            timeBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                    }
                    
                    // The title is blanked on stop unless it already shows the no_track text.
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                    
                case Playing:
                    // updateNowPlayingUi also restarts the position poller for the Playing state.
                    updateNowPlayingUi();
                    updatePlayPauseButtons(true);
                    if (timeBlinker != null) {
                        if (timeView != null) {
                            timeBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                    
                case Paused:
                    updatePlayPauseButtons(false);
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                    break;

                default:
                    break;
                }
                
                // Rows show per-track playback state, so every state change redraws the list.
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0, which moves the bar to the start.
                    int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A non-empty text that arrives while
                // the service is stopped is blanked instead, unless the title already shows
                // no_track, which matches how the Stopped case clears the title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a broadcast without a message changes nothing.
                String errorText = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Expands the refresh item's action view if the menu exists. Otherwise it records the request
     * so onCreateOptionsMenu can start the spinner once the item is available.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressOnReady = false;
        } else {
            startProgressOnReady = true;
        }
    }

    /**
     * Also clears any deferred start, so a menu rebuilt later does not restart a spinner that was
     * already stopped.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressOnReady = false;
    }

    /**
     * Applies results from the playlist manager service. Both LOADED and EXPANDED replace the
     * playlist with the manager's current one and apply the current repeat and shuffle modes.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // status is only filled in the ERROR branch.
            String action = intent.getAction();
            PlaylistStatus status;
            if ("com.mivorio.dev542436.app514676.Radio252349.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isActive is computed before the playlist is replaced: the service has no
                // playlist or holds the same one as the old playlist. The repeat and shuffle modes
                // are likewise read from the old playlist, so they carry over to the new one.
                boolean isActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio252349_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The new playlist is synced to the service, shown, then saved. The extra
                    // hand-over for an active service uses the isActive state captured before the
                    // replacement.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylistFile();
                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    updateNowPlayingUi();
                    // If playback of this playlist is paused, the time display starts blinking
                    // again.
                    boolean startTimeBlinker = audioService != null && isPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused;
                    if (startTimeBlinker && timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            } else if ("com.mivorio.dev542436.app514676.Radio252349.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from its resource arrays.
                reloadPlaylist();
            } else if ("com.mivorio.dev542436.app514676.Radio252349.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as LOADED, without saving here and without the now-playing
                // refresh.
                boolean isActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio252349_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                }
                // The spinner stops whether or not a new playlist was available.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev542436.app514676.Radio252349.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev542436.app514676.Radio252349.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The STATUS extra must name a PlaylistStatus constant for valueOf. Only
                    // ERROR_EXPANDING needs action, namely stopping the refresh spinner.
                    status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /*
     * Hands a newly loaded playlist to the audio service, keeping the track that is
     * currently playing selected when the service already holds the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. If the service has no playlist yet, it
        // receives the new one directly.
        if (audioService != null && newPlaylist != null) {
            final Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // The index transfer runs only when the service holds an object other than this
                // activity's playlist field. If that object is not the same playlist as
                // newPlaylist, the method returns and the service keeps its own.
                if (!currentPlaylist.equals(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the item the service is
                    // playing. Otherwise newPlaylist is searched for that item, first by item and
                    // then by URI. For example, if index 3 no longer holds the current item and
                    // the item sits at 5 in newPlaylist, index 5 is selected. An invalid result
                    // leaves newPlaylist's index unchanged.
                    int targetIndex = currentPlaylist.getCurrentIndex();
                    if (targetIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(targetIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            targetIndex = newPlaylist.indexOf(currentItem);
                            if (targetIndex == -1) {
                                targetIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            targetIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(targetIndex)) {
                        newPlaylist.setCurrentIndex(targetIndex);
                    }
                }
                // The player state is copied so that newPlaylist reports the service's actual
                // state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }
    
    /**
     * Refreshes title, time and buttons, but only when the service holds this playlist. The title
     * is fetched from the service only when titleView is null, which happens after startup,
     * playTrack or onStop; otherwise titles set by broadcasts are kept. While playing, the
     * position poller is restarted.
     */
    private void updateNowPlayingUi() {
        if (audioService != null) {
            if (isPlaylistPlaying()) {
                if (audioService.hasCurrentTrack()) {
                    if (titleView == null) {
                        String currentText = audioService.getNowPlayingText();
                        setTrackTitle(currentText);
                    }
                    int position = audioService.getPosition();
                    String timeText;
                    if (position != -1) {
                        timeText = TimeFormatter.format(position);
                    } else {
                        timeText = "0:00";
                    }
                    setTimeText(timeText);
                    if (audioService.isPlaying()) {
                        // Schedule periodic position updates.
                        if (timeView != null) {
                            // The poller is removed before it is posted, so repeated calls leave a
                            // single chain on timeView instead of stacking updates.
                            timeView.removeCallbacks(progressUpdater);
                            timeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                // Buttons follow the service's own playing flag, whether or not a track is
                // current.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }
    
    /**
     * Shows exactly one of play and pause. Pause is visible only when playing and when the service
     * holds this playlist; in every other case play is visible. Both views are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlaylistPlaying();
        
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service holds the same playlist as this activity, whether it is playing,
     * paused or stopped. False without a service or a playlist.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the controls and the list, restores saved state, then either starts a playlist
        // load through the manager or builds the playlist directly from resource arrays. Service
        // binding and receivers are left to onStart.
        super.onCreate(savedInstanceState);

        // The local broadcast manager is kept for registering and unregistering the receivers in
        // onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252349_activity_title);
        
        // Inflate the playback controls into their stub.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated controls keep the ID from their own layout. If inflation
            // returns nothing, the stub is hidden.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Hook up click handlers for the control buttons.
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

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so adapter updates do not relayout the
        // RecyclerView itself.
        playlistView.setHasFixedSize(true);
        // Use a linear layout manager to lay out the views.
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Resolved only once; a value already set is kept.
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // This local shadows the field, and both receive the saved value. The local decides the
        // load age below.
        boolean showingTrackInfo = false;
        // True if track info was being fetched when the state was saved.
        boolean restoringTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVE_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString(SAVE_LAST_BAD_URL);
            // A saved pending item means a lookup was running when the state was saved.
            // onPrepareDialog starts a lookup from pendingItem whenever the progress dialog is
            // prepared.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(SAVE_PENDING_TRACK_INFO);
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(SAVE_STATUS_TEXT);
            if (statusText != null) {
                // Restore status text after rotation, if any.
                setTrackTitle(statusText);
            }
            // These restore the spinner and refresh-menu state, so the menu built after recreation
            // matches the one before.
            startProgressOnReady = savedInstanceState.getBoolean(SAVE_START_PROGRESS_WHEN_ACTION_READY);
            needsRefresh = savedInstanceState.getBoolean(SAVE_NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(SAVE_PLAYLIST_IS_EXPANDABLE);
        }

        final Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not start the launch
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // If the manager is already loading, no second load is started. Its result arrives through
        // PlaylistManagerReceiver, and on a fresh start only the expandable and refresh flags are
        // recomputed. The spinner is restarted if an expansion is running.
        final boolean isLoading = Radio252349_PlaylistManager.isLoading(this);
        if (!isLoading) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio252349_track_types, R.array.Radio252349_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // The maximum age is 86400000 ms, one day. It is zero while the track-info dialog
                // is showing or being restored.
                long maxAgeMilliSec = showingTrackInfo || restoringTrackInfo ? 0L : 86400000L;
                loadPlaylist(maxAgeMilliSec);
            } else {
                // A non-expandable playlist is built at once from four resource arrays, with the
                // current shuffle mode, repeat off, and this class as owner, and it is shown
                // immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio252349/radio_playlist_10";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Radio252349_track_files, R.array.Radio252349_track_titles,
                        R.array.Radio252349_track_descriptions, R.array.Radio252349_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio252349_track_types, R.array.Radio252349_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Radio252349_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is recorded only when a default display is available.
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }
        
        // -1 makes applyThemeColor take the text colour from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        String name = "Radio".toLowerCase();
        return name + "_event";
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME, giving it the maximum age. The answer
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMilliSec) {
        final Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252349.PlaylistManager.action.LOAD",
                null, this, Radio252349_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME",
                Radio252349.PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSec);
        startService(intent);
    }

    /**
     * Starts an expansion by the manager. It first seeds the manager's current playlist with one
     * built from the same name and modes as onCreate, minus the resource arrays. It then passes
     * the four array IDs and the file name as extras and asks for a save after expanding. The
     * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void reloadPlaylist() {
        // The application context keeps the service intent independent of this activity instance.
        final Intent serviceIntent = new Intent("com.mivorio.dev542436.app514676.Radio252349.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio252349_PlaylistManager.class);
        
        Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
        exp.name = "Radio252349/radio_playlist_10";
        exp.loadMode = Playlist.LoadMode.AUTOMATIC;
        exp.shuffleMode = getShuffleMode();
        exp.repeatMode = Playlist.RepeatMode.OFF;
        exp.ownerClassName = getClass().getName();
        Radio252349_PlaylistManager.setCurrentPlaylist(exp.build());
        
        serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio252349_track_files);
        serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio252349_track_titles);
        serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio252349_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio252349_track_types);
        serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME",
                Radio252349.PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshSpinner();
    }
    
    /**
     * The playlist is stored in the manager's static slot before the SAVE action is started, so
     * the service saves this exact object. Reversing the two steps would let it save whatever the
     * slot held before.
     */
    private void savePlaylistFile() {
        final Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252349.PlaylistManager.action.SAVE",
                null, this, Radio252349_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME",
                Radio252349.PLAYLIST_FILENAME);
        Radio252349_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /*
     * Refreshes the playlist and updates the playlist view.
     */
    private void refreshPlaylistView() {
        // Does nothing before onCreate has found the list view.
        if (playlistView == null) {
            return;
        }

        // The first call creates the adapter, with this activity as the click and context-menu
        // listener and the radio row layout. Later calls only swap in the current playlist.
        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio252349);
            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        boolean isCurrent = false;
        // The saved first-visible row is restored on every refresh.
        restoreScrollPosition();

        if (playlist != null) {
            if (audioService != null) {
                // A launch track plays only when the service is stopped, or paused on a different
                // playlist; the && binds tighter than ||. For example, if the service is playing
                // another playlist, nothing starts, but the track is still consumed. Without a
                // service, autoPlayTrack is kept for onServiceConnected.
                if (autoPlayTrack >= 0) {
                    isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    // Returns without clearing pendingAutoPlay when nothing is pending; the reset
                    // below is reached only after an autoplay decision.
                    if (!pendingAutoPlay) {
                        return;
                    }

                    isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                        playTrack(0);
                    }
                }
                pendingAutoPlay = false;
            }
        }
    }
    
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Adds one entry per allowed action. The row's position is used as each entry's item ID,
        // so onContextItemSelected reads the position from getItemId and the action from the group
        // ID. An invalid position leaves the menu empty.
        final boolean isPlaylistValid = playlist != null && playlist.isValidIndex(position);
        if (isPlaylistValid) {
            AudioItem selectedItem = playlist.getItem(position);
            
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                // Track info is offered only when the position resolves to an item.
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            if (ringtoneAllowed) {
                if (hasPhoneService()) {
                    // Only add "Set as ringtone" option if device has phone service.
                    menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            
            if (notificationAllowed) {
                menu.add(GROUP_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            
            if (alarmAllowed) {
                menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            
            if (shareAllowed) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID is the playlist position set when the menu was built. -1, or an unknown
        // group, is handed to the superclass, and every handled group returns true.
        int itemId = item.getItemId();
        
        if (itemId != -1) {
            final int stringResForFailedMenuAction;
            Intent intent = null;
            
            // itemId is playlist position of selected item
            switch (item.getGroupId()) {
            case Radio252349.GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        // Only the pending item is recorded here; preparing the progress dialog
                        // starts the lookup.
                        pendingItem = trackItem;
                        showDialog(Radio252349.DIALOG_GETTING_TRACK_INFO);
                    }
                }
                
                break;
                
            case Radio252349.GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    // Before Android M, canWriteSettings is always true, so the flow goes straight
                    // to the storage-permission step.
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SET_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, itemId);
                    }
                }
                
                break;
                
            case Radio252349.GROUP_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SET_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, itemId);
                    }
                }
                
                break;
                
            case Radio252349.GROUP_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SET_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, itemId);
                    }
                }
                
                break;
                
            case Radio252349.GROUP_SHARE:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlayingText = getNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                // If the built text is empty, a listening_to text with the app
                                // name is shared instead.
                                nowPlayingText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            stringResForFailedMenuAction = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, stringResForFailedMenuAction, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        stringResForFailedMenuAction = R.string.error_no_playlist;
                        Toast.makeText(this, stringResForFailedMenuAction, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                
                break;
                
            // Builds an AudioService PLAY intent for this track, carrying the player type,
            // playlist ID, manager prefix, title, and a PendingIntent that reloads the playlist.
            // The PLAY intent is then wrapped in a PendingIntent and handed over for autoplay once
            // the download finishes. The two PendingIntents each take their own code from
            // RequestCodes.next().
            case Radio252349.GROUP_CACHE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int pendingIntentRequestCode = RequestCodes.next();
                        Playlist targetPlaylist = this.playlist;
                        String downloadTitle = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", itemId);
                        int playerType = Radio252349.PLAYER_TYPE;
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", playerType);

                        if (targetPlaylist != null) {
                            String navPlaylistId = targetPlaylist.id;
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID",
                                    navPlaylistId);
                        }

                        String pmPrefix = Radio252349_PlaylistManager.getActionPrefix();
                        playIntent.putExtra(
                                "com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", pmPrefix);

                        if (downloadTitle != null && !downloadTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", downloadTitle);
                        }

                        Intent playlistLoadIntent = Radio252349_PlaylistManager.createLoadIntent(this,
                                Radio252349.PLAYLIST_FILENAME);
                        playIntent.putExtra(
                                "com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                                        this, RequestCodes.next(), playlistLoadIntent, 0));

                        // pendingIntentRequestCode was drawn before the playlist-load intent's
                        // code, so each PendingIntent has its own request code.
                        PendingIntent autoPlayIntent = PendingIntent.getService(
                                this, pendingIntentRequestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent carries the same URI and autoplay PendingIntent to a newly
                            // started service.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            // A null PendingIntent is reported as a failure to start the audio
                            // service.
                            stringResForFailedMenuAction = R.string.error_unable_to_start_audio_service;
                            Toast.makeText(this, stringResForFailedMenuAction, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            case Radio252349.GROUP_CACHE_RETRY:
                // Same download path as above, but without autoplay and without PendingIntents.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            final String fileName = audioItem.uri;
                            downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", fileName);
                            downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }

                break;

            case Radio252349.GROUP_CACHE_CANCEL:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;

            // Go-to and play both start the track at this position.
            case Radio252349.GROUP_GO_TO:
            case Radio252349.GROUP_PLAY_TRACK:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;

            // Pause, and stop below, reach the service only when it holds this playlist and the
            // row is the current track; other rows do nothing.
            case Radio252349.GROUP_PAUSE_TRACK:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isThisPlaylist && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                }

                break;

            case Radio252349.GROUP_STOP_TRACK:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isThisPlaylist && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                }

                break;

            // For the current track of this playlist, playback is stopped before the cached size
            // is reset to zero. For other tracks only the size is reset, which needs the cache
            // service. Rows are redrawn only if something changed.
            case Radio252349.GROUP_CACHE_TRACK_RESET:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean changed = false;
                        boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isThisPlaylist && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setSize(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setSize(playlist.getUri(itemId), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }

                break;

            case Radio252349.GROUP_CACHE_REMOVE:
                // Deletes through the bound cache service, or through a DELETE intent when it is
                // not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.delete(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            final String fileName = audioItem.uri;
                            downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", fileName);
                            startService(downloadIntent);
                        }
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }
    
    /**
     * Remembers the sound type and track, then asks for confirmation. OK opens the system
     * write-settings screen for this package, and the result returns to onActivityResult under
     * REQUEST_WRITE_SETTINGS. Cancel, back or any other button clears the pending request.
     */
    private void requestWriteSettingsPermission(final int soundType, final int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;
        
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                        switch (buttonId) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent perIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // ACTION_MANAGE_WRITE_SETTINGS takes a "package:" URI naming the app
                            // whose setting is shown.
                            perIntent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                            startActivityForResult(perIntent, REQUEST_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                }
            );
    }
    
    /**
     * Both buttons share one listener, which tells them apart by buttonId. Dismissing the dialog
     * goes to cancelListener instead.
     */
    private void showConfirmDialog(final String msg,
            final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }
    
    /**
     * IDs for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;
    
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; both sides must use the same
     * constant.
     */
    private static final String SAVE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String SAVE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVE_PENDING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVE_LAST_BAD_URL = "LastBad7Html";
    private static final String SAVE_STATUS_TEXT = "StatusText";
    private static final String SAVE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    
    /**
     * Kept apart from the sound request codes 1 to 3, so onActivityResult can recognise the return
     * from the settings screen.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Request codes for the storage permission, one per sound type.
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * These codes also serve as pendingSoundType values, so onRequestPermissionsResult can switch
     * on them directly.
     */
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    
    /**
     * The file name that the playlist manager loads and saves for this activity.
     */
    private static final String PLAYLIST_FILENAME = "Radio252349_playlist.json";
    /**
     * Launch-intent extra holding the track index to play automatically; -1 or absent means none.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    /**
     * The player type given to audioService.playerType and sent as the PLAYER_TYPE extra.
     */
    private static final int PLAYER_TYPE = 3;

    /**
     * Context-menu group IDs that select the action in onContextItemSelected; the menu item ID
     * carries the playlist position.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_CACHE_DOWNLOAD = 11;
    private static final int GROUP_CACHE_RETRY = 12;
    private static final int GROUP_CACHE_CANCEL = 13;
    private static final int GROUP_GO_TO = 14;
    private static final int GROUP_PLAY_TRACK = 15;
    private static final int GROUP_PAUSE_TRACK = 16;
    private static final int GROUP_STOP_TRACK = 17;
    private static final int GROUP_CACHE_TRACK_RESET = 18;
    private static final int GROUP_CACHE_REMOVE = 19;

    /**
     * A preferences file picked by name, where the shuffle and repeat choices are stored. This
     * differs from getPreferences, which is per activity and holds the scroll and player state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Mounted is the state in which shared storage can be read and written.
     */
    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
    
    /**
     * Before Android M the write-settings permission is granted at install time, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }
    
    /**
     * A missing TelephonyManager counts as having a phone, so only a reported PHONE_TYPE_NONE
     * excludes ringtones.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * The first branch always runs, because mode starts as null. The mode comes from this
     * playlist, else from the service, else SEQUENTIAL. The playlist's own field may still be
     * null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        
        return mode;
    }
    
    /**
     * Sets the mode on both this playlist and the service's, which may be the same object, then
     * stores its name under PLAYLIST_MODE. mode must not be null, because name() is called on it.
     * commit writes synchronously. The toast is optional.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Goes through the service's setter, then sets the playlist field and stores the name under
     * REPEAT_MODE. As above, mode must not be null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Empty or null texts show nothing. A message shown while an earlier one is up replaces its
     * text instead of queuing a second toast.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                // Created once and reused for later messages.
                toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252349_activity_title);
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
        // The parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The capability is checked again rather than relying on resultCode, because the user may
        // have changed the setting on that screen. If it was granted and a request is pending, the
        // flow continues to the storage-permission step; otherwise the request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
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

        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        switch (item.getItemId()) {

        case R.id.goto_current_track:
            // This entry only shows the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            // The scroll position and player state are saved before the reload, so the refreshed
            // list can scroll back to them.
            savePlaybackState();
            reloadPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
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

        case R.id.share:
            // Two Cases:
            //   1) Player is active: Use live item.
            //   2) Player is not active: Use item at current list index.
            String nowPlayingText = "";

            // A current service track wins: its now-playing text, unless empty or no_track, plus
            // the URI of a remote item. Otherwise the playlist's selected item is described. An
            // empty result falls back to the app name.
            if (audioService != null && audioService.hasCurrentTrack()) {
                String nameText = audioService.getNowPlayingText();
                if (nameText != null && nameText.length() > 0
                        && !nameText.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, nameText);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += currentItem.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }
            }

            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to,
                        AppInfo.getAppName(this, accentColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(intent);
            handled = true;

            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
            
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }

            handled = true;
            
            break;

        default:
            break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }
    
    /**
     * Stores the first fully visible row, using 0 for NO_POSITION, plus the playlist's player
     * state name and current index, in this activity's own preferences. playlist.playerState must
     * not be null when a playlist exists. It is called from onPause and before a refresh.
     */
    private void savePlaybackState() {
        final RecyclerView.LayoutManager lm = layoutManager;
        if (lm != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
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
     * Scrolls to the stored row, or to the top when nothing was stored.
     */
    private void restoreScrollPosition() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int dlgId) {
        Dialog dialog;
        
        switch (dlgId) {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            builder.setView(trackInfoView);
            builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    showingTrackInfo = false;
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });
            dialog = builder.create();
            
            break;

        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDlg = new ProgressDialog(this);
            progressDlg.setMessage(getString(R.string.getting_track_info));
            progressDlg.setIndeterminate(true);
            progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Only a running task triggers cleanup; cancelling with no task leaves
                    // pendingItem and the dialog as they are.
                    if (pendingInfoTask != null) {
                        pendingInfoTask.cancel(true);
                        pendingInfoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            
            dialog = progressDlg;
            
            break;
            
        default:
            dialog = super.onCreateDialog(dlgId);
            
            break;
        }
        
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        
        switch (dialogId) {
        case DIALOG_TRACK_INFO:
            // Nothing is filled while the dialog is not meant to show or its view is missing.
            if (!showingTrackInfo || trackInfoView == null) {
                break;
            }
            
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                String title = trackInfoTitle;
                // An empty or missing title shows the track_has_no_title text.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.track_has_no_title);
                }
                titleView.setText(title);
            }
            
            View artistFrame = trackInfoView.findViewById(R.id.artist_heading);
            View artistDivider = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistFrame != null) {
                    artistFrame.setVisibility(View.VISIBLE);
                }
                if (artistDivider != null) {
                    artistDivider.setVisibility(View.VISIBLE);
                }
                if (artistView != null) {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistFrame != null) {
                    artistFrame.setVisibility(View.GONE);
                }
                if (artistDivider != null) {
                    artistDivider.setVisibility(View.GONE);
                }
                if (artistView != null) {
                    artistView.setVisibility(View.GONE);
                }
            }
            
            View albumFrame = trackInfoView.findViewById(R.id.album_heading);
            View albumDivider = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumFrame != null) {
                    albumFrame.setVisibility(View.VISIBLE);
                }
                if (albumDivider != null) {
                    albumDivider.setVisibility(View.VISIBLE);
                }
                if (albumView != null) {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumFrame != null) {
                    albumFrame.setVisibility(View.GONE);
                }
                if (albumDivider != null) {
                    albumDivider.setVisibility(View.GONE);
                }
                if (albumView != null) {
                    albumView.setVisibility(View.GONE);
                }
            }
            
            View yearFrame = trackInfoView.findViewById(R.id.year_heading);
            View yearDivider = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearFrame != null) {
                    yearFrame.setVisibility(View.VISIBLE);
                }
                if (yearDivider != null) {
                    yearDivider.setVisibility(View.VISIBLE);
                }
                if (yearView != null) {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearFrame != null) {
                    yearFrame.setVisibility(View.GONE);
                }
                if (yearDivider != null) {
                    yearDivider.setVisibility(View.GONE);
                }
                if (yearView != null) {
                    yearView.setVisibility(View.GONE);
                }
            }
            
            View shoutcastFrame = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastFrame != null) {
                    shoutcastFrame.setVisibility(View.VISIBLE);
                }
                if (shoutcastDivider != null) {
                    shoutcastDivider.setVisibility(View.VISIBLE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastFrame != null) {
                    shoutcastFrame.setVisibility(View.GONE);
                }
                if (shoutcastDivider != null) {
                    shoutcastDivider.setVisibility(View.GONE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setVisibility(View.GONE);
                }
            }
            
            View descFrame = trackInfoView.findViewById(R.id.description_heading);
            View descDivider = trackInfoView.findViewById(R.id.description_line);
            TextView descView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descFrame != null) {
                    descFrame.setVisibility(View.VISIBLE);
                }
                if (descDivider != null) {
                    descDivider.setVisibility(View.VISIBLE);
                }
                if (descView != null) {
                    descView.setText(trackInfoDescription);
                    descView.setVisibility(View.VISIBLE);
                    final ScrollView scroller = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);
                    if (scroller != null) {
                        // The scroll is posted so it runs after the pending layout pass has
                        // measured the description; an earlier scrollTo would be limited by the
                        // unmeasured content.
                        scroller.post(new Runnable() {
                            @Override
                            public void run() {
                                scroller.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descFrame != null) {
                    descFrame.setVisibility(View.GONE);
                }
                if (descDivider != null) {
                    descDivider.setVisibility(View.GONE);
                }
                if (descView != null) {
                    descView.setVisibility(View.GONE);
                }
            }
            
            break;
            
        case DIALOG_GETTING_TRACK_INFO:
            // Without a pending item there is nothing to look up, so the dialog removes itself on
            // the next message-loop turn instead of during preparation.
            if (pendingItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                
                break;
            }
            
            final AudioItem item = pendingItem;
            // For a live stream, a stats lookup starts unless the URL is the one that last failed.
            // Success clears lastBadUrl. IO and parse errors record the URL, other errors do not,
            // and both show the dialog without stats. For example, after an ERROR_IO for URL U,
            // the next request for U shows StreamStats.empty() at once.
            if (item.type.isLiveStream()) {
                if (isNewBadUrl(item.uri)) {
                    pendingItem = item;
                    StreamInfoTask2.DownloadListener2 listener = new StreamInfoTask2.DownloadListener2() {
                        @Override
                        public void onStreamStats(StreamStats streamStats) {
                            lastBadUrl = null;
                            showTrackInfo(item, streamStats);
                        }

                        @Override
                        public void onError(String badUrl, int code) {
                            if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE) {
                                lastBadUrl = badUrl;
                            }
                            showTrackInfo(item, null);
                        }
                    };
                    StreamInfoTask2 task = new StreamInfoTask2(listener);
                    pendingInfoTask = task;
                    task.execute(new String[] { item.uri });
                } else {
                    showTrackInfo(item, StreamStats.empty());
                }
            } else {
                // For a stored track, tag info fills album, artist, year and title, with the title
                // falling back to the item's own. A null result blanks those fields. The
                // stream-stats section is cleared, the description comes from the item, and the
                // scroll offset resets.
                pendingItem = item;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        pendingInfoTask = null;
                        pendingItem = null;
                        // The progress dialog is removed before the info dialog is shown.
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        if (info != null) {
                            trackInfoAlbum = info.getAlbum();
                            trackInfoArtist = info.getArtist();
                            trackInfoYear = info.getYear();
                            String title = info.getTitle();
                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        } else {
                            trackInfoAlbum = "";
                            trackInfoArtist = "";
                            trackInfoYear = "";
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingInfoTask = task;
                    try {
                        // Assemble path to asset.
                        String assetPath = item.uri;
                        // Asset paths are relative to the playlist's folder when it has one. For
                        // example, folder "radio" and URI "a.mp3" open "radio/a.mp3".
                        String prefixPath = playlist != null ? playlist.folder : null;
                        if (prefixPath != null && !"".equals(prefixPath)) {
                            assetPath = prefixPath + "/" + assetPath;
                        }
                        AssetFileDescriptor fd = getAssets().openFd(assetPath);
                        task.execute(new AssetFileDescriptor[] { fd });
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                    }
                } else {
                    // Any other track is read with StreamInfoTask from its URI.
                    StreamInfoTask task = new StreamInfoTask(listener);
                    pendingInfoTask = task;
                    task.execute(new String[] { item.uri });
                }
            }

            break;
        }
    }
    
    /**
     * True only for a non-null URL that differs from the last failing one. A null URL gives false,
     * so a live item without a URI shows empty stats without a lookup.
     */
    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }
    
    private void showTrackInfo(final AudioItem item, final StreamStats info) {
        // Pending state is cleared at once, so onDestroy and the dialog-cancel handler find no
        // task to cancel. The dialog work itself is posted.
        pendingInfoTask = null;
        pendingItem = null;
        
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String sep = System.getProperty("line.separator");

                    // null and the shared empty() instance, compared by reference, both show only
                    // the item title. Otherwise a song title is added after a blank line, as item
                    // title, two line separators, then the song. Stats lines follow, with a
                    // non-zero status shown as online.
                    if (info == null || info == StreamStats.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + sep + sep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        trackInfoShoutcast += sep +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        trackInfoShoutcast += sep +
                                getString(R.string.metadata_peak_listeners, info.peakListeners);
                        trackInfoShoutcast += sep +
                                getString(R.string.metadata_max_listeners, info.maxListeners);
                        trackInfoShoutcast += sep +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Streams carry no artist, album or year, so those sections stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Writing a sound needs WRITE_EXTERNAL_STORAGE. If it is missing, either the rationale dialog
     * or a direct request is shown, with the sound type as request code. The pending fields stay
     * set for onRequestPermissionsResult. If it is granted, the matching RingtoneManager type is
     * started and the pending request is cleared.
     */
    private void setSoundWithPermission(int soundType, int itemPosition) {
        pendingSoundType = soundType;
        pendingTrackIndex = itemPosition;

        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) !=
                PackageManager.PERMISSION_GRANTED) {
            //  Permission not granted for performing a file operation, check if a dialog should be
            //  shown to explain the need for this level of access.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int buttonId) {
                                switch (buttonId) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingSoundType serves as the request code, so the result
                                    // comes back under the same REQUEST_SET_* value.
                                    ActivityCompat.requestPermissions(Radio252349.this,
                                            new String[] { permission }, pendingSoundType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingSoundType = -1;
                                    pendingTrackIndex = -1;
                                    break;

                                default:
                                    pendingSoundType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    );
                return;
            } else {
                // No explanation needed, request the permission.
                ActivityCompat.requestPermissions(this, new String[] { permission }, soundType);
                return;
            }
        } else {
            switch (soundType) {
            case REQUEST_SET_RINGTONE:
                startSetRingtone(itemPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION:
                startSetRingtone(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM:
                startSetRingtone(itemPosition, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case REQUEST_SET_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case REQUEST_SET_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case REQUEST_SET_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Refuses with a toast when shared storage is not mounted, there is no playlist, the position
     * is invalid, or the item is a live stream. It also refuses a ringtone on a device without
     * phone service. Otherwise it starts SetRingtoneService with the item, the playlist folder and
     * the sound type. For example, TYPE_NOTIFICATION passes on a phoneless device, because only
     * TYPE_RINGTONE is checked.
     */
    private void startSetRingtone(int itemPosition, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        //  Set the ringtone to the specified audio item.
        Playlist itemPlaylist = playlist;
        if (itemPlaylist != null) {
            AudioItem item = itemPlaylist.isValidIndex(itemPosition) ? itemPlaylist.getItem(itemPosition) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String soundTypeName = getSoundTypeName(ringtoneType);
                    String msg = getString(R.string.unable_to_set_live_stream, soundTypeName);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                } else {
                    if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", itemPlaylist.folder);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws for any other value.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        
        int id = v.getId();
        
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE;

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                // Play sends this playlist's selected index, or 0 without a playlist.
                int i = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", i);
                intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", PLAYER_TYPE);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    android.widget.Toast.makeText(this, R.string.error_no_playlist,
                            android.widget.Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    android.widget.Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Anything other than SEQUENTIAL, including a null mode, switches to SEQUENTIAL;
            // SEQUENTIAL switches to SHUFFLE.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
            // mode counts as OFF.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio252349_PlaylistManager.isSaving(this)) {
                savePlaylistFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (timeBlinker != null) {
            timeBlinker.stop();
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            // Clearing bindRequested lets the next onStart bind again.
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

        if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
        }

        // Clear destroyed view references.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        //  Only bind the service if binding has not already been requested.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", Radio252349.PLAYER_TYPE);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252349.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252349.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252349.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252349.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252349.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlayingUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio252349_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(SAVE_PENDING_TRACK_INFO, pendingItem);
        }
        outState.putString(SAVE_LAST_BAD_URL, lastBadUrl);
        outState.putBoolean(SAVE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt(SAVE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(SAVE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVE_START_PROGRESS_WHEN_ACTION_READY, startProgressOnReady);
        outState.putBoolean(SAVE_NEED_REFRESH_ACTION, needsRefresh);
        outState.putBoolean(SAVE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SAVE_STATUS_TEXT, statusText);
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when a configuration change retains the instance; the next onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onPause() {
        super.onPause();

        // The scroll row and player state are stored on every pause.
        savePlaybackState();
        
        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Cancel pending track info task, if any.
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingItem = null;
        
        audioService = null;

        super.onDestroy();
    }
    
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int foregroundColor) {
        // -1 means no toolbar colour, and the controls keep their background. The foreground
        // colour is always passed on, and -1 there makes applyThemeColor read the theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(foregroundColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same container that onCreate uses.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Resolves the control text colour and tints the play, pause and stop icons and the title and
     * time text with it. -1 means the colour is read from the toolbar theme; if that theme ID is
     * 0, textColor keeps its previous value. Because -1 equals opaque white in ARGB, a white
     * foreground also triggers the theme lookup.
     */
    private void applyThemeColor(int toolbarLuminance) {
        if (toolbarLuminance == -1) {
            int rootId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (rootId != 0) {
                toolbarLuminance = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, rootId));
                textColor = toolbarLuminance;
            }
        } else {
            textColor = toolbarLuminance;
        }

        accentTextColor = textColor;
        // The accent text colour defaults to textColor, and is replaced by the theme's accent when
        // the toolbar theme resolves.
        int rootId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (rootId != 0) {
            accentTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, rootId), textColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }
}
