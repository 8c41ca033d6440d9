/*
 * Runs the screen for one radio playlist: it lists stations in a RecyclerView, binds to
 * AudioService for playback, and keeps the play and pause buttons, track title and elapsed time in
 * step with the service's local broadcasts. The playlist comes from Radio252357_PlaylistManager.
 * The activity starts that service with LOAD, EXPAND or SAVE intents, and PlaylistManagerReceiver
 * swaps in the resulting list and hands it to the audio service. Each row's context menu can open
 * a track-info dialog filled by a background task, share text, start cache or download actions, or
 * set a track as ringtone, notification or alarm sound after a permission flow. The playlist,
 * audioService and audioCacheService fields are shared by all these paths and can be null until
 * the list loads or a service connects, so most methods check them first; onStart binds and
 * registers receivers, and onStop undoes both.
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

public class Radio252357 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable passes it
     * this activity and the key "material".
     */
    private static MivorioActivity.ParentChecker parentLookup = new MivorioActivity.ParentChecker();
    /**
     * Background colour from the toolbar swatch. onToolbarSwatchReady paints the music controls
     * bar with it whenever the swatch reports a colour other than -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view cannot be found, is
     * saved and restored with the instance state, and is compared with the no_track string to
     * decide whether a stop should blank the title.
     */
    private String statusText;

    /**
     * Inflated once, when the track-info dialog is first created. onPrepareDialog fills its
     * children and onSaveInstanceState reads its scroll offset, so both skip their work while it
     * is null.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog. It is saved on rotation, restored in onCreate and
     * reapplied after layout in onPrepareDialog; it is reset to 0 each time a new track's info is
     * shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are the dialog's contents. fillTrackInfo sets them, the instance
     * state carries them across recreation, and an empty or null value hides that section of the
     * dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is in flight. It is saved in the
     * bundle, so a recreated activity counts it as track info being restored in onCreate.
     */
    AudioItem trackInfoItem;
    /**
     * Running background lookup for track info. Cancelling the progress dialog or destroying the
     * activity cancels it, and every completion or error path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True when the resource track list needs expanding through the playlist manager instead of
     * being built in place. It decides whether onCreate loads or builds the list, and whether
     * onRestart and onStop talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * -1 means the accent colour has not been read yet; onCreate fetches it once from AppInfo, and
     * share fallback text passes it to AppInfo.getAppName.
     */
    int accentColor = -1;
    /**
     * Display rotation captured in onCreate; -1 until a default display is found.
     */
    private int displayRotation = -1;

    /**
     * Ids for the platform showDialog / onCreateDialog / onPrepareDialog flow:
     * TRACK_INFO_DIALOG_ID shows the result, GETTING_TRACK_INFO_DIALOG_ID is the spinner shown
     * while it is fetched.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Builds share text for one item as the title, then an optional bracket of album, artist and
     * year joined by ", ", then the URI for remote items; the whole is wrapped in the listening_to
     * string. Example: title "Song", album "Hits", no artist, year "1999", local item gives "Song
     * (Hits, 1999)".
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String result = "";
        if (item != null)
        {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            // Without a title the bracket and URI logic is skipped and the item's URI is used on
            // its own, so a station with no title still shares its address.
            if ((title != null) && (title.length() > 0))
            {
                boolean showAlbum = (album != null) && (album.length() > 0);
                boolean showArtist = (artist != null) && (artist.length() > 0);
                boolean showYear = (year != null) && (year.length() > 0);
                // The bracket is only opened when at least one of album, artist or year is
                // non-empty, so a bare title never ends in "()".
                if (showAlbum || showArtist || showYear)
                {
                    title += " (";
                    // Album leads when present and artist and year follow it; without an album the
                    // artist leads; with only a year, the bracket holds just the year. Each case
                    // adds ", " only between present parts.
                    if (showAlbum)
                    {
                        title += album;
                        if (showArtist)
                        {
                            title += ", " + artist;
                        }
                        if (showYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (showArtist)
                    {
                        title += artist;
                        if (showYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (showYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                boolean showStream = item.isRemote();
                if (showStream)
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
                result = title;
            }
            else
            {
                if ((item.uri != null) && (item.uri.length() > 0))
                {
                    result = item.uri;
                }
            }
        }
        // A null item, or one with neither title nor URI, still reaches this call with an empty
        // string, so the caller always receives the formatted listening_to text.
        return getString(R.string.listening_to, result);
    }

    /**
     * Pending sound-type request (1 ringtone, 2 notification, 3 alarm) and the track it targets.
     * They are set before asking for a permission and read back when the answer arrives; -1 means
     * nothing pending.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Player type preference, re-read from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Single toast reused by showToast so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause and stop icons and the title and time text; applyThemeColor
     * overwrites it from the theme or from the toolbar swatch.
     */
    private int themeColor = -536870913;
    /**
     * Accent-adjusted variant of themeColor, recomputed by applyThemeColor.
     */
    private int toolbarTextColor = -536870913;
    /**
     * Obtained in onCreate; every receiver in this class is registered and unregistered through
     * it, so they only hear broadcasts sent in this process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * serviceBound is true between onServiceConnected and unbind; serviceBindRequested blocks a
     * second bindService while a bind is still waiting for its callback.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate which context-menu entries are added and which selections are acted on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Phase of the paused-time blink; each blinker tick shows or hides the time according to it
     * and then flips it.
     */
    private boolean progressVisible = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True while AudioCacheService is connected; cleared again on disconnect.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Background cache reconciliation task, cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity; task callbacks use it to reach that thread before touching dialogs.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Shared completion step for all track-info lookups. The task and item are cleared first so
     * nothing treats the lookup as still running; the dialog work is posted so it runs on
     * mainHandler's thread, whichever thread calls the listener.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackInfo info)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed rather than dismissed, so the next request
                    // builds and prepares a fresh one through onCreateDialog and onPrepareDialog.
                    Radio252357.this.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    // Must be set before showDialog, because onPrepareDialog only fills the views
                    // while showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    Radio252357.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * With real stats, the title gains two line separators and the stream's song title, and the
     * status block gets five lines: online state, current and unique listeners, peak, max and
     * bitrate. The comparison with StreamStats.empty() is by reference. Artist, album and year come
     * from a file's tags, so those sections stay hidden for a stream.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo info)
    {
        // Any TrackInfo that is not StreamStats, including null, takes the plain branch: title
        // from the item and an empty status block.
        StreamStats stats = info instanceof StreamStats ? (StreamStats) info : null;
        String statusText;
        if (stats != null && stats != StreamStats.empty())
        {
            // Separator comes from the platform line.separator property, so the status lines break
            // the way the device expects.
            String separator = System.getProperty("line.separator");
            trackInfoTitle = stats.getSongTitle().length() > 0
                    ? item.title + separator + separator + stats.getSongTitle()
                    : item.title;
            statusText = new StringBuilder()
                    .append(getString(stats.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(stats.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(stats.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(stats.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            statusText = "";
        }
        trackInfoShoutcast = statusText;
        // A null info, as passed after an asset fails to open, leaves artist, album and year
        // empty, so onPrepareDialog hides those sections.
        trackInfoArtist = info != null ? info.artist : "";
        trackInfoAlbum = info != null ? info.album : "";
        trackInfoYear = info != null ? info.year : "";
        // The description always comes from the playlist item, not from the lookup result.
        trackInfoDescription = item.description;
    }

    /**
     * Connection to AudioService. On connect it stores the service, refreshes the controls and
     * reconciles playlists: it adopts the service's list when it is the same one, hands ours over
     * when the service has none, then starts any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service is reached through the binder's serviceRef; the code after this line
            // checks audioService for null before every use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            isTimeDisplayEnabled();
            // Done before the playlist reconcile, so the controls show whatever the service is
            // already doing, including a paused track from an earlier visit.
            syncPlayerState();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service list that is null or empty counts as no list, so ours is handed over
                // in the else branch. A non-empty list that is a different playlist is left alone,
                // and this screen does not take over playback.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Adopting the service's own instance keeps the current index and state
                        // shared, so later changes on either side are seen by both; the adapter is
                        // pointed at the same instance.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheDebugEnabled());
                        isCacheDebugEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheDebugEnabled());
                }
                isCacheDebugEnabled();
                // A track requested by the launching intent wins over the generic pending flag. It
                // is consumed once: both are reset so a reconnect does not restart playback.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy nulls it.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it preloads the shared "audio_cache.dat"
     * records, then switches the service to this screen's own cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.preload("audio_cache.dat");
            audioCacheService.switchTo("Radio252357_cache.dat");
            isCacheDebugEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Dropping the connection also clears cacheState.
            cacheBound = false;
            cacheState = null;
            isCacheDebugEnabled();
        }
    };

    /**
     * Track index to start once both list and service are ready; -1 means none. It comes from the
     * "AutoPlayTrack" intent extra on a fresh start.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * Set when the platform asks for a non-configuration instance and cleared in onPause.
     */
    private boolean retainingConfig;

    /**
     * List or recycler view
     */
    protected RecyclerView recyclerView;

    /**
     * Used to save the first fully visible row and to scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item; it is null until the options menu is built, or when the menu has no
     * refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh progress that arrived before the menu existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true while the list comes from the playlist
     * manager.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be on screen; cleared by its OK button or by
     * cancelling it, and saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. It is replaced wholesale by manager broadcasts or by an in-place
     * build in onCreate, and may be the same instance the service plays.
     */
    private Playlist playlist;
    private TrackInfoLoader cacheState;

    /**
     * Brings cache records for each playlist item in line with the files on disk and with the
     * service's playback state, off the main thread. It returns whether any record changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio252357 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Reads the activity's fields directly from the worker thread, so it sees whatever
            // they hold at that moment.
            Playlist playlist = activity.playlist;
            boolean anyChanged = false;
            if ((playlist != null) && (activity.audioCacheService != null))
            {
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean useSmartCaching = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // For another playlist the current item is AudioItem.empty(), so isSameAs
                    // never matches and no row is treated as playing.
                    boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    anyChanged = false;
                    for (int i = 0; i < count; i++)
                    {
                        // Cancellation is checked per item, so a cancel from onStop stops the loop
                        // before the next item rather than at once.
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String key = item.uri;
                            boolean playingItem = item.isSameAs(currentAudioItem);
                            if (activity.audioCacheService.hasEntry(key))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                // A record flagged as cached is unflagged when caching is off or
                                // its file is gone. Example: cache disabled in settings, so every
                                // cached flag is cleared and the list redraws.
                                if (cacheItem.cached)
                                {
                                    if (!(useCache && activity.isCachedFile(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setFlag(key, false);
                                        anyChanged = true;
                                    }
                                }
                                else
                                {
                                    // A downloaded but unflagged record is flagged when its file
                                    // exists with caching on; otherwise it falls back to NONE.
                                    // Either way the row changes.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        if ((useCache && activity.isCachedFile(cacheItem.fileName)))
                                        {
                                            activity.audioCacheService.setFlag(key, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                        }
                                        anyChanged = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With automatic download on, queued items start downloading, but
                                // only when they are downloadable and not live streams.
                                if (useSmartCaching && state == CacheItem.CacheState.QUEUED)
                                {
                                    if ((item.isDownloadable()) && (!item.type.isLiveStream()))
                                    {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && !(currentPlaylist && playingItem))
                                {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current item is marked STOPPED, so no stale play
                                    // state stays on screen.
                                    activity.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
                                    anyChanged = true;
                                }
                            }
                            // The service's current item gets its live state: STREAMING or PLAYING
                            // while playing, PAUSED while paused; other states leave the record
                            // alone.
                            if (currentPlaylist && playingItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.PLAYING);
                                    }
                                    anyChanged = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setState(key, CacheItem.CacheState.PAUSED);
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // No service yet, update our own state.
                    int count = activity.playlist.size();
                    // Without the service only the cached flag and the DOWNLOADED state are
                    // reconciled; play states are not touched.
                    anyChanged = false;
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String key = item.uri;
                            if (activity.audioCacheService.hasEntry(key))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.cached)
                                {
                                    // A record that is still valid is skipped with continue, so it
                                    // does not mark the list as changed.
                                    if ((useCache && activity.isCachedFile(cacheItem.fileName)))
                                    {
                                        // remain cached
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(key, false);
                                }
                                else
                                {
                                    // Records neither flagged nor DOWNLOADED need no work and are
                                    // skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if ((useCache && activity.isCachedFile(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setFlag(key, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                anyChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            // The flag is autoboxed into the Object result that onPostExecute unboxes.
            return anyChanged;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean anyChanged = (Boolean) result;
            // Redraws only when the task was not cancelled, something changed and the list view
            // still exists.
            if (!isCancelled() && anyChanged && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
            // Do nothing
        }
    }

    /**
     * These views are looked up lazily and cached; onStop clears trackTitleView and seekBar so
     * they are found again after restart.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Blinks the "current time" text view on and off while paused.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick swaps the time between visible and invisible; stopBlinking leaves it
            // visible.
            if (timeCurrentView != null)
            {
                int visibility = progressVisible ? View.VISIBLE : View.INVISIBLE;
                timeCurrentView.setVisibility(visibility);
                progressVisible = !progressVisible;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time from the service's position once a second. It posts
     * itself again only while the service is playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, and the time reads "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        String label = TimeFormatter.format(position);
                        setTimeText(label);
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        String label = "0:00";
                        setTimeText(label);
                    }
                    if (audioService.isPlaying())
                    {
                        // Posting on the seek bar ties the next run to that view's handler;
                        // syncPlayerState removes pending runs from timeCurrentView before posting
                        // again, so only one loop runs.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, using the same -1 rule.
                isTimeDisplayEnabled();
                int position = audioService.getPosition();
                if (position != -1)
                {
                    String label = TimeFormatter.format(position);
                    setTimeText(label);
                }
                else
                {
                    String label = "0:00";
                    setTimeText(label);
                }
                if (audioService.isPlaying())
                {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private static boolean isLoggingEnabled()
    {
        return false;
    }

    private static boolean isTimeDisplayEnabled()
    {
        return true;
    }

    private static boolean isNowPlayingTextEnabled()
    {
        return true;
    }

    private static boolean isCacheDebugEnabled()
    {
        return false;
    }

    /**
     * Looks the time view up on first use and writes to it only if it exists, so calls made before
     * the controls are inflated have no effect.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is stored before the view lookup, so the text survives in the saved state even if
     * no title view is present.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Colours the controls. -1 means take the text colour of the toolbar theme; any other value is
     * used as given. toolbarTextColor is then recomputed as the theme's accent colour against that
     * tint.
     */
    private void applyThemeColor(int color)
    {
        if (color == -1)
        {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // When the toolbar theme attribute is missing and the input is -1, themeColor keeps
            // its previous value.
            if (themeResId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                themeColor = color;
            }
        }
        else
        {
            themeColor = color;
        }
        toolbarTextColor = themeColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
        }
        // Play, pause and stop icons get an SRC_IN filter, and the title and time take the same
        // colour as text, so all controls share one tint.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Makes index current in the local list, then asks the service to play it. Without a service
     * or adapter item only the index moves.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            // The index is set before the service gets the list, so the service starts from the
            // chosen row.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The play intent is built from the service's own action and class, so it reaches the
            // same service instance that is bound.
            Intent playService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playService.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", index);
            startService(playService);

            // Clearing the cached title view makes syncPlayerState write the new now-playing text.
            trackTitleView = null;
            // When not yet bound, the same intent is used to bind, and onServiceConnected then
            // syncs the controls.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(playService, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlayerState();
        }
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Gives the display name of a RingtoneManager sound type for error messages. Only
     * TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        int resId;
        String typeName;
        switch (soundType)
        {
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
            {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
            }
        }
        typeName = getString(resId);
        return typeName;
    }

    /**
     * Checks in turn: storage mounted, a playlist present, a valid index, not a live stream, and
     * for ringtones a phone radio. Each failure shows its own toast; on success SetRingtoneService
     * receives the item, the playlist folder and the sound type.
     */
    private void setAsRingtoneType(int trackIndex, int ringtoneType)
    {
        if (Radio252357.isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null)
                {
                    if (!audioItem.type.isLiveStream())
                    {
                        // Devices with no phone radio cannot take a ringtone; notification and
                        // alarm sounds are still allowed there.
                        if ((!isPhone()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                    else
                    {
                        // Live streams are refused because there is no file to assign.
                        String name = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType));
                        Toast.makeText(this, name, Toast.LENGTH_LONG).show();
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
            String name = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(this, name, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the service's broadcasts to the controls, but only while the service is playing this
     * playlist; broadcasts about any other list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingThisPlaylist())
            {
                if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws for a missing or unknown state name, so the STATE extra
                    // must name a PlaybackState constant.
                    AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(state);
                    switch (playState)
                    {
                        // Preparing shows the new title and the pause button and resets the
                        // progress to zero before playback starts.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        // On stop the title is blanked unless it already reads no_track, so that
                        // placeholder stays visible.
                        case Stopped:
                            resetProgress();
                            updatePlayButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;
                        // syncPlayerState restarts the once-a-second progress loop for the track
                        // that is now playing.
                        case Playing:
                            isLoggingEnabled();
                            isTimeDisplayEnabled();
                            syncPlayerState();
                            updatePlayButtons(true);
                            stopBlinking();
                            break;
                        // Paused shows the play button and starts blinking the time.
                        case Paused:
                            updatePlayButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows, whose look depends on play state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action))
                {
                    // The position comes from the broadcast's SEEK_POSITION extra, defaulting to
                    // 0.
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        isTimeDisplayEnabled();
                        int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    isNowPlayingTextEnabled();
                    String text = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Non-empty text arriving while the service is
                    // stopped is blanked, unless the current title already reads no_track.
                    if (text == null || text.length() == 0)
                    {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }

                    setTrackTitle(text);
                }
                else if (!"com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action))
                {
                    // Only ERROR reaches this branch; TRACK_CHANGED is registered for but changes
                    // nothing here. A null message leaves the title unchanged.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the local list, then stores its name under
     * REPEAT_MODE in the audio preferences. commit writes synchronously. A null or empty message
     * skips the toast, as the options menu does.
     */
    private void setRepeatMode(Playlist.RepeatMode playlistMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(playlistMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = playlistMode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, playlistMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Sets the shuffle mode on the local list and on the service's list (they may be the same
     * object), then stores its name under PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Creates the toast on first use with empty text and reuses it afterwards.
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
     * True for a non-null URL that differs from the last one whose info lookup failed.
     * onPrepareDialog uses it to skip a fresh network lookup for that URL.
     */
    private boolean isNewBadHtml(String url)
    {
        return ((url != null) && (!url.equals(lastBadHtml)));
    }

    /**
     * Holds the URL of the last lookup that failed with an IO or parse error. It is volatile so a
     * write made in a task callback is seen by other threads, and it is saved with the instance
     * state.
     */
    volatile String lastBadHtml;

    /**
     * Both buttons use okListener, which tells them apart by the which argument: BUTTON_POSITIVE
     * asks for the permission, BUTTON_NEGATIVE clears the pending request. Back or an outside
     * touch goes to cancelListener.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is
     * granted. soundType doubles as the permission request code, so onRequestPermissionsResult can
     * tell which kind was asked for.
     */
    private void applySoundWithPermission(final int soundType, final int trackIndex)
    {
        // Stored before the check, because the rationale dialog and the permission result arrive
        // later and read these fields.
        permissionRequestCode = soundType;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says an explanation is due, it is shown first and the request is
            // sent only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int itemIndex) {
                    // which is the button constant, not a list position.
                    switch (itemIndex)
                    {
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            return;
                        case DialogInterface.BUTTON_POSITIVE:
                            // OK
                            ActivityCompat.requestPermissions(Radio252357.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                            return;
                        default:
                            // Cancel
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            return;
                    }
                } };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    // Cancel
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                } };
                showPermissionDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        }
        else
        {
            // Permission already held: apply at once. Codes 1, 2 and 3 map to ringtone,
            // notification and alarm; any other code does nothing.
            switch (soundType)
            {
                case 1:
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Clears the pending request so onActivityResult cannot replay it.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Opens the system write-settings screen after a confirming dialog. The pending sound type and
     * track are kept, so onActivityResult can continue with applySoundWithPermission once access
     * is granted.
     */
    private void requestWriteSettings(final int soundType, final int trackIndex)
    {
        permissionRequestCode = soundType;
        permissionTrackIndex = trackIndex;
        DialogInterface.OnClickListener okListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int itemIndex)
                    {
                        switch (itemIndex)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data URI names the package whose write-settings page the
                                // system should open.
                                intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                // Cancel
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancel
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                okListener, cancelListener);
    }

    /**
     * Maps the request code back to a sound type and applies it to the stored track if the first
     * result was granted. An empty result array, which comes with a cancelled request, applies
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneType(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneType(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneType(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                // Codes other than 1 to 3 go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending request is cleared after every result, granted or not, including codes
        // handled by the superclass.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Shows exactly one of play and pause. Pause needs both the caller's flag and this playlist
     * being the one the service plays, so another screen's playback shows play here.
     */
    private void updatePlayButtons(boolean showPauseButton)
    {
        boolean showPause = showPauseButton && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Defaults to true when no TelephonyManager is available; otherwise true unless the phone type
     * is PHONE_TYPE_NONE.
     */
    private boolean isPhone()
    {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null)
        {
            result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * True only when the service is bound, a list is loaded, and the service's list is the same
     * playlist by isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Takes the mode from the local list first, then from the service, and uses SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffle = null;
        if (shuffle == null)
        {
            if (playlist != null)
            {
                shuffle = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    shuffle = audioService.getShuffleMode();
                }
                else
                {
                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffle;
    }

    /**
     * LIST_INDEX, PLAYER_STATE and CURRENT_TRACK go to this activity's private preferences;
     * REPEAT_MODE and PLAYLIST_MODE go to the shared file from getAudioPrefs.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Request code for the write-settings screen; onActivityResult matches on it.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Named, private preferences file that holds the repeat and shuffle choices.
     */
    private SharedPreferences getAudioPrefs()
    {
        return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Scrolls back to the row saved by saveListState; a missing value gives row 0.
     */
    private void restoreListScroll()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, and with a list also its player state and current index.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // The layout manager returns -1 when no row is fully visible, as with an empty list or
            // one tall row; 0 is stored then.
            if (firstVisibleIndex == -1)
                firstVisibleIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(PREF_LIST_INDEX, firstVisibleIndex);
                    if (playlist != null)
                    {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt(PREF_CURRENT_TRACK, trackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Before Android 6.0 (API 23, M) there is no runtime check and access counts as granted; from
     * that level on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Builds the event name "radio_event" from the lower-cased type.
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Expands the refresh item to show progress. Before the menu exists, the request is remembered
     * and onCreateOptionsMenu calls this again.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh item if present and drops any remembered request.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager to load the saved JSON copy. maxAgeMillis is passed through as the
     * MAX_AGE_MILLISECS extra, and the answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252357.PlaylistManager.action.LOAD", null,
                this, Radio252357_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252357_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Rebuilds the list from the resource arrays through the manager's EXPAND action and asks it
     * to save the result. The expander's playlist is handed to the manager before the service
     * starts, and the refresh progress is shown until PLAYLIST_EXPANDED or an expansion error.
     */
    private void loadPlaylistFromResources()
    {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252357.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio252357_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio252357/radio_playlist_18";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        // The manager takes this new playlist as its current one before expanding, so
        // getCurrentPlaylist returns it in the broadcast handler.
        Radio252357_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252357_track_files);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252357_track_titles);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252357_track_descriptions);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252357_track_types);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252357_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first call or points the existing one at the current list, restores
     * the scroll position, and then handles any pending auto-play.
     */
    private void refreshTrackList()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio252357));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        // Auto-play only starts when the service is stopped, or paused on a different list.
        // Example: autoPlayTrack 3 with the service paused on this same list leaves it paused but
        // still clears the request.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !playlistPlaying))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Without a requested track, only a pending flag starts playback, and it starts at
                // row 0.
                if (!autoPlayPending)
                {
                    return;
                }
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !playlistPlaying))
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Hands a freshly loaded list to the service while keeping the service's current track
     * selected in it. When the service holds a different playlist, it is left unchanged.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // Index mapping is skipped when the service's list equals the list this screen
                // had, since there is nothing to carry over.
                if (!servicePlaylist.equals(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // Try to keep the service's current track selected in the new playlist.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item actually
                    // playing. Otherwise the item is looked up in the new list, first as an item
                    // and then by URI.
                    if ((serviceIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            serviceIndex = newPlaylist.indexOf(currentItem);
                            if (serviceIndex == -1)
                            {
                                serviceIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            serviceIndex = -1;
                        }
                    }
                    // An index that is not found (-1) or out of range leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(serviceIndex))
                    {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The play state is copied so the new list reports what the service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Stops the blink and forces the time visible, so it never stays hidden after resuming or
     * stopping.
     */
    private void stopBlinking()
    {
        if (progressBlinker != null && timeCurrentView != null)
        {
            progressBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (progressBlinker != null)
        {
            progressBlinker.start();
        }
    }

    /**
     * Finds the seek bar on first use, zeroes it and shows "0:00".
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Refreshes title, time, progress loop and buttons from the service, but only when it plays
     * this playlist.
     */
    private void syncPlayerState()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                // The title is only written when the view is not cached yet; playTrack and onStop
                // clear the cache to force it.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String positionText = position != -1 ? TimeFormatter.format(position) : "0:00";
                setTimeText(positionText);
                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    // Removing pending runs before posting keeps a single once-a-second loop, even
                    // when this is called repeatedly.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Hands the current list to the manager as a static current playlist, then starts its SAVE
     * action on the same JSON file that loadPlaylist reads.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252357.PlaylistManager.action.SAVE",
                null, this, Radio252357_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252357_playlist.json");
        Radio252357_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Handles the playlist manager's answers: LOADED and EXPANDED replace the list, NOT_LOADED
     * falls back to expanding from resources, and an expansion error hides the refresh progress.
     * PLAYLIST_SAVED is registered but needs no work.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.Radio252357.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the swap, against the old list; it is also true when the
                // service has no list at all, so the new list is handed to an idle service.
                boolean playingPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read from the old list first, because playlist is replaced a few lines
                // below.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio252357_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // A loaded playlist takes the repeat mode of the list it replaces (OFF without
                    // one) and the mode from getShuffleMode.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    // A freshly loaded list is written straight back, so the saved copy holds the
                    // modes just applied.
                    savePlaylistToFile();
                    if (playingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isLoggingEnabled();
                    isTimeDisplayEnabled();
                    syncPlayerState();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                    isCacheDebugEnabled();
                }
            }
            else
            if ("com.mivorio.dev542436.app514676.Radio252357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved copy, so the list is expanded from resources; the answer comes
                // back as PLAYLIST_EXPANDED.
                loadPlaylistFromResources();
            }
            else
            if ("com.mivorio.dev542436.app514676.Radio252357.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio252357_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    if (playingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheDebugEnabled();
                }
                // Progress is hidden even if the manager had no playlist to return.
                hideRefreshAction();
            }
            else
            if (!"com.mivorio.dev542436.app514676.Radio252357.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev542436.app514676.Radio252357.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // STATUS must name a PlaylistStatus constant, since Enum.valueOf throws otherwise.
                // Only ERROR_EXPANDING changes the screen.
                String stringValue = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (stringValue != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringValue);
                    switch (status)
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheDebugEnabled();
        }
    }

    /**
     * True only with a connected cache service, a non-empty name and an existing file at the
     * service's cache path for it.
     */
    private boolean isCachedFile(String filename)
    {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCachePath(filename)).exists();
    }

    /**
     * A tap on a row plays it; negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0)
        {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu. The group id carries the action (6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share) and the item id carries the track index, which onContextItemSelected reads
     * back. Invalid indexes get no menu entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is only offered on devices with a phone radio, matching the check in
            // setAsRingtoneType.
            if (ringtoneAllowed && isPhone())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Title used for analytics events, taken from the activity title string.
        return getString(R.string.Radio252357_activity_title);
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
        // Class names of possible parent screens, read from a string-array resource.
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
        // Asks the shared checker whether the parent can be reached from here under the "material"
        // key.
        return parentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * After the write-settings screen returns, retries the pending sound assignment when access is
     * now granted, and otherwise drops it. Other request codes only reach the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Both values must still be set, since a permission result or a cancel may already
                // have cleared them.
                if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                {
                    applySoundWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            }
            else
            {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the music control buttons and the shuffle and repeat indicators by view id; a null
     * view does nothing.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                // Play always hands this screen's list to the service and starts from the list's
                // current index (0 without a list), so it takes over playback from any other list.
                if (audioService != null)
                {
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
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // While the service plays this list, previous goes through the service. Otherwise
                // only the local index moves and the rows redraw; without a list an error toast is
                // shown.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                // Next follows the same rule as previous, using a MANUAL advance on the local
                // list.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE and confirms with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing list or mode counts
                // as OFF, so the first tap turns on ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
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
     * True only when the service plays this list and the given index is the current one; pause and
     * stop from the menu require it.
     */
    private boolean isServiceOnTrack(int trackIndex)
    {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
    }

    /**
     * Acts on a row menu choice: the group id picks the action and the item id is the track index.
     * Unknown groups and item id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info only records the item and shows the progress dialog; onPrepareDialog starts
        // the actual lookup. The selection counts as handled even when no item is found.
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    trackInfoItem = audioItem;
                    showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                }
            }
            return true;
        }
        switch (groupId)
        {
            // Sound assignments first check write-settings access. With it they go straight to the
            // storage permission step; without it the settings screen is opened, and
            // onActivityResult resumes from there.
            case 1:
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                        applySoundWithPermission(1, itemId);
                    else
                        requestWriteSettings(1, itemId);
                }
                break;
            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        applySoundWithPermission(2, itemId);
                    else
                        requestWriteSettings(2, itemId);
                }
                break;
            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        applySoundWithPermission(3, itemId);
                    else
                        requestWriteSettings(3, itemId);
                }
                break;
            // Shares buildNowPlayingText for the row through ACTION_SEND. An empty text would fall
            // back to the app name, and a missing list or item shows a toast instead.
            case 4:
                if (shareAllowed)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            String text = buildNowPlayingText(audioItem);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor))
                                    : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            // Downloads the track and plays it when done. The play intent is wrapped in a
            // PendingIntent that carries the track index, playlist id, manager action prefix,
            // title and a PendingIntent that reloads the list, so playback can rebuild its
            // context.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own code from RequestCodes.next, so a new
                        // download does not reuse an earlier one with the same intent.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio252357_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio252357_PlaylistManager.createLoadIntent(this,
                                "Radio252357_playlist.json");
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null)
                        {
                            // A connected cache service is called directly; otherwise
                            // AudioCacheService is started with a DOWNLOAD intent that carries the
                            // same autoplay intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.uri, false, true, service);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download without autoplay, through the bound service or a DOWNLOAD intent; live
            // streams and items that cannot be downloaded are ignored.
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService == null)
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                        {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause (16) and stop (17) only act when the row is the service's current track in
            // this list; autoplay is turned off first.
            case 16:
                if (isServiceOnTrack(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (isServiceOnTrack(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Stops playback if the row is the current track, then sets the row's cache size to 0;
            // rows are redrawn only if something changed.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setSize(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setSize(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, through the bound service or a DELETE intent.
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        else
                        {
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

    /**
     * Inflates the controls, wires the buttons and list, restores saved dialog and status state,
     * then picks the playlist source: a manager LOAD when the list is expandable, an in-place
     * build from resources when it is not, or nothing new while the manager is already busy.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio252357_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 (View.NO_ID) keeps the id set in the controls layout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        // The layout must provide the recycler view, because it is used right away without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1)
        {
            accentColor = AppInfo.getAccentColor(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null)
        {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A lookup that was running when the activity went away counts as track info being
            // restored.
            if (trackInfoItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so a rotation does not start the same
        // auto-play again.
        if (intent != null && bundle == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (!Radio252357_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio252357_track_types,
                    R.array.Radio252357_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms is one day, passed as the maximum age. While the track-info dialog
                // is shown or being restored, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // A list that needs no expansion is built from the four resource arrays right here
                // and shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio252357/radio_playlist_18";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio252357_track_files,
                        R.array.Radio252357_track_titles,
                        R.array.Radio252357_track_descriptions,
                        R.array.Radio252357_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshTrackList();
            }
        }
        else
        {
            // While the manager is busy, expandability is recomputed on a fresh start only; a
            // rotation keeps the saved flags. A running expansion shows the refresh progress.
            if (bundle == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio252357_track_types,
                        R.array.Radio252357_track_files);
            }
            if (Radio252357_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColor for the toolbar theme's text colour.
        applyThemeColor(-1);
    }

    /**
     * Builds the two dialogs; their contents are filled later in onPrepareDialog. Both dialog
     * buttons and a cancel clear showingTrackInfo, so a recreated activity does not reopen the
     * dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    // Cancelling the spinner cancels the running lookup and removes the dialog, so
                    // the next request builds it fresh.
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Adds the share and refresh actions as the flags allow. A refresh progress request that
     * arrived before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The menu goes to the superclass together with the inflater and a false flag.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any lookup so its callbacks do not open dialogs on a dead activity, and drops the
     * service reference.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; items left unhandled also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            // This screen never jumps to the current track; the item only shows the
            // no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll position, then rebuilds the list from resources.
            case R.id.refresh:
                saveListState();
                loadPlaylistFromResources();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat choices count as handled only when a list exists.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Prefers the service's now-playing text plus the stream URI for remote items; without
            // a current track in the service it falls back to the list's current item. The app
            // name is used when no text results.
            case R.id.share:
            {
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // Shuffle choices return false, so the superclass also sees them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position each time the screen leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * Shows a heading, divider and text as one section; any of the three views may be missing.
     */
    private void showSection(View heading, View line, TextView textView, String text)
    {
        if (heading != null)
        {
            heading.setVisibility(View.VISIBLE);
        }
        if (line != null)
        {
            line.setVisibility(View.VISIBLE);
        }
        if (textView != null)
        {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the three views of a section together.
     */
    private void hideSection(View heading, View line, TextView textView)
    {
        if (heading != null)
        {
            heading.setVisibility(View.GONE);
        }
        if (line != null)
        {
            line.setVisibility(View.GONE);
        }
        if (textView != null)
        {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the info dialog from the trackInfo* fields, or starts the lookup for the progress
     * dialog: a stream stats task for live streams, an asset task for bundled files, and a stream
     * task for anything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty title shows the track_has_no_title text instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    showSection(artistHeading, artistLine, artistText, trackInfoArtist);
                }
                else
                {
                    hideSection(artistHeading, artistLine, artistText);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    showSection(albumHeading, albumLine, albumText, trackInfoAlbum);
                }
                else
                {
                    hideSection(albumHeading, albumLine, albumText);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    showSection(yearHeading, yearLine, yearText, trackInfoYear);
                }
                else
                {
                    hideSection(yearHeading, yearLine, yearText);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    showSection(shoutcastHeading, shoutcastLine, shoutcastText, trackInfoShoutcast);
                }
                else
                {
                    hideSection(shoutcastHeading, shoutcastLine, shoutcastText);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    showSection(descriptionHeading, descriptionLine, descriptionText, trackInfoDescription);
                    if (descriptionText != null)
                    {
                        // Scrolling is posted so it runs after the dialog has laid out, when the
                        // saved offset can be reached.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    hideSection(descriptionHeading, descriptionLine, descriptionText);
                }
            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG_ID)
        {
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A URL that failed before skips the network and shows an info dialog with
                    // empty stats.
                    if (isNewBadHtml(item.uri))
                    {
                        trackInfoItem = item;
                        StreamInfoTask2.DownloadListener2 statsListener = new StreamInfoTask2.DownloadListener2() {
                            @Override
                            public void onStreamStats(StreamStats result)
                            {
                                showTrackInfoDialog(item, result);
                            }

                            @Override
                            public void onError(String uri, int code) {
                                // Only IO and parse errors mark the URL as bad; other codes just
                                // close the spinner with a toast, so a later attempt tries again.
                                if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE) {
                                    lastBadHtml = uri;
                                }
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                Toast.makeText(Radio252357.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        };
                        StreamInfoTask2 statsTask = new StreamInfoTask2(statsListener);
                        trackInfoTask = statsTask;
                        statsTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfoDialog(item, StreamStats.empty());
                    return;
                }
                trackInfoItem = item;
                TrackInfoListener metadataListener = new TrackInfoListener()
                {
                    @Override
                    public void onTrackInfo(TrackInfo result)
                    {
                        showTrackInfoDialog(item, result);
                    }
                };
                // Assets are opened relative to the list's folder. Example: folder "stations" and
                // URI "a.mp3" give "stations/a.mp3"; an empty folder uses the URI alone.
                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        // If the asset cannot be opened, the info dialog still appears with only
                        // the title and description.
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (mainHandler != null)
                        {
                            mainHandler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG_ID);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other track goes to StreamInfoTask. Its listener ignores the result and
                // passes null stats, so artist, album and year stay empty.
                StreamInfoTask streamTask = new StreamInfoTask(metadataListener);
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to look up, the spinner is removed again straight away.
            if (mainHandler != null)
            {
                mainHandler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On return to the screen the manager's status decides: EXPANDED reruns the expansion, SAVED
     * reloads with the one-day maximum age, any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio252357_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                loadPlaylistFromResources();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that the platform is retaining state for a configuration change; onPause resets
        // it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info and status fields under the same keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, so a rotation keeps the reading
        // position.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService once, registers the three local receivers, and syncs the controls with
     * the service.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        // The bind is skipped while one is already pending, so onStart and playTrack never bind
        // twice.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only if absent; onStop unregisters and clears it, so
        // registration is redone on every start.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252357.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252357.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252357.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252357.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Before the bind completes audioService can be null, and this call then does nothing;
        // onServiceConnected repeats the sync.
        syncPlayerState();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels cache
     * work, stops blinking, unbinds and unregisters, stops the progress loop, and drops cached
     * views.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Radio252357_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        stopBlinking();
        // The bind flags are reset together, so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        // Clearing the cached views makes the next sync look them up and rewrite the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Receives the toolbar colours. A background colour of -1 leaves the controls bar unchanged,
     * and the text colour always goes through applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Supplies the layout that the base class installs.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
}
