/*
 * Runs a radio playlist screen: a RecyclerView of tracks plus play, pause and stop buttons that
 * drive a bound AudioService through intents and direct calls. The playlist is either built at
 * once from resource arrays or, when expandable, loaded, expanded and saved by
 * Radio252420_PlaylistManager. Those results come back as local broadcasts, handled by
 * PlaylistManagerReceiver. AudioServiceReceiver copies playback state, position and now-playing
 * text into the controls. Long-pressing a track offers track info, sharing and sound settings; the
 * sound settings go through write-settings and storage permission flows that park the request in
 * pendingRequestType and pendingRequestTrack.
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

public class Radio252420 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * These three action strings tell Radio252420_PlaylistManager what to do with an intent.
     * savePlaylist, startPlaylistLoad and expandPlaylist each send one of them, in that order.
     */
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev542436.app514676.Radio252420.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev542436.app514676.Radio252420.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev542436.app514676.Radio252420.PlaylistManager.action.EXPAND";

    /**
     * Extra keys read by the playlist manager. The first names the JSON file to load or save. The
     * second carries a maximum age in milliseconds, sent with load requests.
     */
    private static final String EXTRA_PLAYLIST_FILENAME = "com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 86,400,000 ms is one day. onCreate and onRestart pass it with load requests, but onCreate
     * passes 0 instead while a track info dialog is shown or being rebuilt.
     */
    private static final long PLAYLIST_MAX_AGE = 86400000L;

    /**
     * PLAYLIST_FILENAME is the file the playlist manager loads and saves. CACHE_FILENAME is the
     * cache data file the cache service switches to after cacheConnection connects.
     */
    private static final String PLAYLIST_FILENAME = "Radio252420_playlist.json";
    private static final String CACHE_FILENAME = "Radio252420_cache.dat";

    /**
     * Context menu group ids. onCreateItemContextMenu adds each entry under a group id and stores
     * the track position as the item id, so onContextItemSelected switches on the group and reads
     * the position back. The sound ids 1 to 3 also serve as permission request codes and as values
     * of pendingRequestType.
     */
    private static final int CONTEXT_MENU_PLAYLIST_RINGTONE = 1;
    private static final int CONTEXT_MENU_PLAYLIST_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_PLAYLIST_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_PLAYLIST_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_CACHE_ITEM_NOW = 11;
    private static final int CONTEXT_MENU_CACHE_ITEM_IN_QUEUE = 12;
    private static final int CONTEXT_MENU_CANCEL_CACHING = 13;
    private static final int CONTEXT_MENU_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_UP_NEXT_AND_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_UP_NEXT = 18;
    private static final int CONTEXT_MENU_DELETE_CACHE_ITEM = 19;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog: the filled info dialog, and
     * the progress dialog shown while info is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Player type sent to AudioService in intents and written to its playerType field whenever
     * this screen hands the service a playlist.
     */
    private static final int PLAYER_TYPE = 3;

    /**
     * -1 means the accent color has not been fetched yet; onCreate reads it from AppInfo only
     * while the field is still -1.
     */
    private int accentColor = -1;

    /**
     * Contents of the track info dialog. showTrackInfo fills them, onPrepareDialog reads them, and
     * onSaveInstanceState saves them so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * showingTrackInfo is true while the info dialog is up. pendingTrack is the item whose info is
     * being fetched and trackInfoTask is the running fetch; both are cleared when the fetch ends,
     * fails or is cancelled.
     */
    boolean showingTrackInfo;
    AudioItem pendingTrack;
    TrackInfoTask trackInfoTask;
    /**
     * Holds the URL of the last stream whose info fetch failed with code -1 or -3, so a repeat
     * request for that stream skips the fetch. It is saved and restored across recreation.
     */
    volatile String lastFailedUrl;

    /**
     * statusText mirrors the title line so it can be saved and reapplied. playlistExpandable marks
     * a playlist handled by the playlist manager. The four flags below gate both the context menu
     * entries and how they are handled; with these initial values only sharing is on.
     */
    private String statusText;
    private boolean playlistExpandable;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;

    /**
     * These request playback once both the service and the playlist are ready. autoPlayIndex comes
     * from the AutoPlayTrack launch extra, and -1 means no request.
     */
    private boolean pendingAutoPlay;
    private int autoPlayIndex = -1;
    /**
     * configChanging is set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     * startProgressPending records that the refresh spinner should start once the menu item
     * exists. refreshNeeded keeps the refresh item in the options menu.
     */
    private boolean configChanging;
    private boolean startProgressPending;
    private boolean refreshNeeded;
    /**
     * serviceBound is true from onServiceConnected until unbinding. bindRequested stops onStart
     * from binding a second time while a bind is still in progress.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * blinkVisible is the visibility the blink runnable applies next. showShareAction pins the
     * share item to the toolbar instead of removing it.
     */
    private boolean blinkVisible = false;
    private boolean showShareAction = true;

    /**
     * The playlist shown in the list. It may be replaced by the service's own instance when both
     * describe the same playlist, so the two share one current index.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;
    private TrackInfoLoader cacheHelper;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private View trackInfoView;

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * toolbarColor is the background of the controls strip, set from the toolbar swatch.
     * themeColor tints the buttons and texts, and is set by applyToolbarColor.
     */
    private int toolbarColor;
    private int themeColor = -536870913;

    /**
     * A ringtone request parked while a permission dialog or the system settings page is open. A
     * value of -1 in both fields means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;

    /**
     * Cache service reference, set by cacheConnection once connected. Every use checks it for
     * null, and most actions fall back to service intents.
     */
    AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType playerSource = PlayerType.STREAM;

    /**
     * A Handler created with the activity, so posted work runs on the main thread; dialog changes
     * from fetch callbacks go through it.
     */
    private final Handler uiHandler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private Radio252420.AudioServiceReceiver audioReceiver;
    private Radio252420.CacheSyncTask cacheSyncTaskRef;
    private Radio252420.SetRingtoneReceiver ringtoneReceiver;

    private AudioService audioService;
    private MenuItem refreshMenuItem;

    private static boolean enabled = true;

    private TextView trackTitleView;
    private TextView currentTimeView;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent is reachable from this
     * activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * layoutManager is kept so saveListPosition and restoreListPosition can read and set the first
     * visible row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView playlistView;

    private ImageButton stopButton;
    private SeekBar seekBar;

    // Toggles the elapsed time display on and off while blinking
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Before setCurrentTimeText first looks up the time view, this field is null and a
            // tick does nothing.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                // The flag is flipped after it is applied, so successive ticks alternate between
                // visible and invisible.
                blinkVisible = !blinkVisible;
            }
        }
    });

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * tintColor is derived in applyToolbarColor from the toolbar theme's accent color, with
     * themeColor as fallback.
     */
    private int tintColor = -536870913;


    @Override
    public String[] getParentClassNamesArray()
    {
        // Allowed parent class names come from a string array resource, not from code.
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio252420_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        // Inflates audio_main; onCreate then fills its music_controls ViewStub with the radio
        // controls.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates radio_list_options_menu, then drops or adjusts items according to the current
        // flags before handing the menu to the base class.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When showShareAction is set, the share item is shown on the toolbar with a share icon;
        // otherwise it is removed from the menu.
        if (showShareAction)
        {
            MenuItem menuItem = menu.findItem(R.id.share);

                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

            // refreshMenuItem is kept only while a refresh is wanted. If a spinner was asked for
            // before the menu existed (startProgressPending), it starts now, because
            // showRefreshAction could not reach the item earlier.
            if (refreshNeeded)
            {
                refreshMenuItem = menu.findItem(R.id.refresh);

                if (startProgressPending)
                {
                    showRefreshAction();
                }
            }
            else
            {
                refreshMenuItem = null;

                menu.removeItem(R.id.refresh);
            }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled stays false for unknown ids, and for repeat choices when there is no playlist,
        // so the base class gets a chance at the item.
        boolean handled = false;

        switch(item.getItemId())
        {
            case R.id.goto_current_track:

                    // This item only shows a message that there is no current track; it does not
                    // scroll the list.
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.refresh:

                    // The scroll position is saved first, so refreshPlaylistView can return to it
                    // when the expanded playlist arrives. expandPlaylist also starts the refresh
                    // spinner.
                    saveListPosition();
                    expandPlaylist();

                    getEventName();
                    getActivityTitleForAnalytics();

                    handled = true;

                break;

            case R.id.share:

                // The share text is built in priority order. First comes the service's now-playing
                // text, plus the URI when the item is remote. Next comes the playlist's current
                // item. Last is a generic line naming the app.
                String text = "";

                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String title = audioService.getNowPlayingText();

                    // The no_track placeholder is left out, so it is not shared as if it were a
                    // title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote())
                    {
                        // A space goes between title and URI only when there is a title, giving
                        // the title, a space, then the URI; with no title the text is the URI
                        // alone.
                        if (text.length() > 0)
                            text = text + " ";

                        text = text + audioItem.uri;
                    }
                }
                    else if (playlist != null)
                    {
                        // An index of -1 means there is no current track, which leaves the text
                        // empty.
                        if (playlist.getCurrentIndex() != -1)
                        {
                            AudioItem audioItem = playlist.getCurrentItem();

                            text = nowPlayingText(audioItem);
                        }
                    }

                // An empty text falls back to listening_to filled with the app name.
                if (text.length() == 0)
                {
                    String appTitle = AppInfo.getAppName(this, accentColor);

                    text = getString(R.string.listening_to, appTitle);
                }

                Intent i = new Intent(Intent.ACTION_SEND);

                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(i);
                handled = true;
                break;

                // Menu repeat choices pass a null message, so no toast appears. They count as
                // handled only when a playlist exists, because setRepeatMode needs one to hold the
                // mode.
                case R.id.repeat_mode_off:
                        if (playlist != null)
                        {
                            setRepeatMode(Playlist.RepeatMode.OFF, null);
                            handled = true;
                        }

                        break;

                case R.id.repeat_mode_single:
                        if (playlist != null)
                        {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                            handled = true;
                        }

                        break;

                case R.id.repeat_mode_all:
                        if (playlist != null)
                        {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                            handled = true;
                        }

                        break;

                // Shuffle choices are applied and saved even without a playlist. They leave
                // handled false, so super.onOptionsItemSelected also receives the item.
                case R.id.shuffle_mode_off:
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                        break;

                case R.id.shuffle_mode_on:
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                        break;

                // Stop is sent as a service intent built from the service's own stop action and
                // class. The item counts as handled even when no service is bound.
                case R.id.stop:
                        if (audioService != null)
                        {
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }

                        handled = true;
                        break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id is the playlist position set by onCreateItemContextMenu, not a command; the
        // group id chooses the command.
        int position = menuItem.getItemId();

        // -1 carries no position, so the item does not come from the playlist menu.
        if (position == -1)
            return super.onContextItemSelected(menuItem);

        switch (menuItem.getGroupId())
        {
            case CONTEXT_MENU_PLAYLIST_RINGTONE:
            {
                // Each sound type first needs the system write-settings permission. Without it,
                // requestWriteSettingsThenRingtone sends the user to the settings page and
                // onActivityResult resumes the request.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneAfterPermission(CONTEXT_MENU_PLAYLIST_RINGTONE, position);
                    }
                    else
                    {
                        requestWriteSettingsThenRingtone(CONTEXT_MENU_PLAYLIST_RINGTONE, position);
                    }
                }

                break;
            }

            case CONTEXT_MENU_PLAYLIST_NOTIFICATION_SOUND:
            {
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneAfterPermission(CONTEXT_MENU_PLAYLIST_NOTIFICATION_SOUND, position);
                    }
                    else
                    {
                        requestWriteSettingsThenRingtone(CONTEXT_MENU_PLAYLIST_NOTIFICATION_SOUND, position);
                    }
                }

                break;
            }

            case CONTEXT_MENU_PLAYLIST_ALARM_SOUND:
            {
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneAfterPermission(CONTEXT_MENU_PLAYLIST_ALARM_SOUND, position);
                    }
                    else
                    {
                        requestWriteSettingsThenRingtone(CONTEXT_MENU_PLAYLIST_ALARM_SOUND, position);
                    }
                }

                break;
            }

            case CONTEXT_MENU_PLAYLIST_SHARE:
            {
                // The share intent is built only when both the playlist and the item exist.
                // Otherwise a toast says why and no chooser opens.
                if (shareEnabled)
                {
                    Intent i = null;

                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);

                        if (item != null)
                        {
                            String text = nowPlayingText(item);

                            if (text.length() == 0)
                            {
                                String appTitle = AppInfo.getAppName(this, accentColor);

                                text = getString(R.string.listening_to, appTitle);
                            }

                            i = new Intent(Intent.ACTION_SEND);

                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, text);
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

                    if (i != null)
                    {
                        startActivity(i);
                    }
                }

                break;
            }

            case CONTEXT_MENU_TRACK_INFO:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);

                    if (item != null)
                    {
                        // The item is parked in pendingTrack before showDialog, because preparing
                        // DIALOG_GETTING_TRACK_INFO reads it to start the fetch.
                        pendingTrack = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;
            }

            case CONTEXT_MENU_CACHE_ITEM_NOW:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);

                    // Only downloadable items that are not live streams can be cached.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        // Each PendingIntent below gets its own request code from
                        // RequestCodes.next(), because PendingIntents that differ only in extras
                        // would otherwise match each other.
                        int requestCode = RequestCodes.next();
                        String title = item.title;

                        // playIntent asks AudioService to play this position of this playlist. It
                        // carries the playlist id, the manager prefix, the title, and a
                        // PendingIntent that reloads the saved playlist file; it goes to the cache
                        // service as the autoplay intent.
                        Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null,
                            this, AudioService.class);

                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", PLAYER_TYPE);

                        if (playlist != null)
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", playlist.id);

                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio252420_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio252420_PlaylistManager.createLoadIntent(
                                this, Radio252420.PLAYLIST_FILENAME);

                        PendingIntent loadListIntent = PendingIntent.getService(
                                this, RequestCodes.next(), loadIntent, 0);

                        playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT", loadListIntent);

                        PendingIntent autoPlayIntent = PendingIntent.getService(
                            this, requestCode, playIntent, 0);

                        if (autoPlayIntent != null)
                        {
                            // With the cache service bound, the download starts by a direct call.
                            // Otherwise an explicit DOWNLOAD intent carries the same URI, the
                            // autoplay flag and the PendingIntent.
                            if (cacheService != null)
                            {
                                cacheService.startDownload(item.uri, false, true, autoPlayIntent);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                    }
                }

                break;
            }

            // Queues the download without autoplay, with the same bound-or-intent choice as above.
            case CONTEXT_MENU_CACHE_ITEM_IN_QUEUE:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);

                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(item.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;
            }

            case CONTEXT_MENU_CANCEL_CACHING:
            {
                // Cancelling needs the bound cache service; there is no intent route here.
                if (playlist != null && cacheService != null)
                {
                    AudioItem item = playlist.getItem(position);

                    if (item != null)
                    {
                        cacheService.cancelDownload(item.uri);
                    }
                }

                break;
            }

            case CONTEXT_MENU_PLAY_TRACK:
            // Both entries play the track in the same way through playTrack.
            case CONTEXT_MENU_UP_NEXT_AND_PLAY:
            {
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }

            case CONTEXT_MENU_PAUSE_TRACK:
            {
                // Pause and stop act only when the service holds this same playlist and the
                // position is available. setAutoPlay(false) is applied before the command is
                // sent.
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                break;
            }

            case CONTEXT_MENU_STOP_TRACK:
            {
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;
            }

            // If the item is the one playing now, playback is stopped first. With the cache
            // service bound, the entry's size is then set to 0. The list redraws only when one of
            // these steps ran.
            case CONTEXT_MENU_UP_NEXT:
            {
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (cacheService != null)
                            cacheService.setSize(playlist.getUri(position), 0);

                        changed = true;
                    }
                    else
                    {
                        if (cacheService != null)
                        {
                            cacheService.setSize(playlist.getUri(position), 0);
                            changed = true;
                        }
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                break;
            }

            // Deletion uses the bound cache service when present, otherwise a DELETE intent with
            // the item URI.
            case CONTEXT_MENU_DELETE_CACHE_ITEM:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);

                    if (item != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.delete(item.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }

                break;
            }

            default:
            {
                return super.onContextItemSelected(menuItem);
            }
        }

        // Each case handled above consumes the selection, including cases whose feature flag was
        // off.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The local broadcast manager must exist before onStart registers the three receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio252420_activity_title);

        // The controls stub is replaced by radio_controls. NO_ID keeps the id of the inflated
        // layout's root instead of giving it a new one.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already held, and this activity becomes its click
        // listener. A missing button is skipped.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that changes to the items do not change its own size,
        // so it can skip some layout passes.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppInfo.getAccentColor(this);

        boolean needTrackInfo;

        // After recreation, the track info and title state come back from the bundle. A restored
        // pendingTrack means a fetch was under way, so needTrackInfo is set and the load below
        // gets a max age of 0.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needTrackInfo = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrack != null)
                needTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // The saved title is reapplied at once, so the controls do not stay blank until the
            // service next reports.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            needTrackInfo = false;
        }

        Intent startIntent = getIntent();

        // Launch extras are read only on a fresh start, so a rotation does not repeat the autoplay
        // request.
        if (startIntent != null && savedInstanceState == null)
        {
            autoPlayIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // If the playlist manager is already loading or expanding, its broadcast will bring the
        // playlist, so nothing starts here. Otherwise the playlist is either loaded from file or
        // built in place.
        if (!Radio252420_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio252420_track_types, R.array.Radio252420_track_files);

            if (playlistExpandable)
            {
                refreshNeeded = true;
                // An expandable playlist is loaded from file with the one-day limit. While the
                // info dialog is showing or pending, 0 is passed instead.
                startPlaylistLoad((!showingTrackInfo && !needTrackInfo) ? PLAYLIST_MAX_AGE : 0L);
            }
            else
            {
                // A non-expandable playlist is built at once from the four resource arrays, with
                // the current shuffle mode and repeat OFF, and shown right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.name = "Radio252420/radio_playlist_64";
                expander = expander.fromResources(this, R.array.Radio252420_track_files,
                    R.array.Radio252420_track_titles, R.array.Radio252420_track_descriptions,
                    R.array.Radio252420_track_types);

                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();

                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // Restored state already holds playlistExpandable and refreshNeeded; only a fresh
            // start works them out again.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio252420_track_types, R.array.Radio252420_track_files);

                refreshNeeded = playlistExpandable;
            }

            // An expansion still in progress brings back the refresh spinner.
            if (Radio252420_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // The default display's rotation is recorded in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            lastRotation = display.getRotation();

        // -1 tells applyToolbarColor to take its color from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch(id)
        {
            case DIALOG_TRACK_INFO:
                // The info layout is kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                Dialog trackInfoDialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            // Both OK and cancel clear showingTrackInfo, so the dialog is not
                            // rebuilt after recreation.
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();

                dialog = trackInfoDialog;

                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // so the next showDialog creates a fresh one. Nothing happens if no fetch is held.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case DIALOG_TRACK_INFO:
                // The info views are filled only while showingTrackInfo is set and the layout
                // exists.
                if (!showingTrackInfo || trackInfoView == null)
                {
                    return;
                }

                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (titleText != null)
                {
                    // An empty or null title shows the track_has_no_title string.
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title)));
                }

                // Each field's heading, divider and text are shown together when the field has a
                // value. When it is empty all three are set to GONE, so it leaves no gap; the same
                // pattern repeats for album, year, shoutcast and description.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);

                    if (artistDivider != null)
                        artistDivider.setVisibility(View.VISIBLE);

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);

                    if (artistDivider != null)
                        artistDivider.setVisibility(View.GONE);

                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);

                    if (albumDivider != null)
                        albumDivider.setVisibility(View.VISIBLE);

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);

                    if (albumDivider != null)
                        albumDivider.setVisibility(View.GONE);

                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);

                    if (yearDivider != null)
                        yearDivider.setVisibility(View.VISIBLE);

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);

                    if (yearDivider != null)
                        yearDivider.setVisibility(View.GONE);

                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                // The shoutcast block holds the stream statistics that showTrackInfo builds. It is
                // empty for file tracks and for empty stats.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);

                    if (shoutcastDivider != null)
                        shoutcastDivider.setVisibility(View.VISIBLE);

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);

                    if (shoutcastDivider != null)
                        shoutcastDivider.setVisibility(View.GONE);

                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);

                    if (descriptionDivider != null)
                        descriptionDivider.setVisibility(View.VISIBLE);

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after layout, when the ScrollView
                            // knows its content height. It puts back the offset saved in
                            // onSaveInstanceState, or 0 for a new dialog.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);

                    if (descriptionDivider != null)
                        descriptionDivider.setVisibility(View.GONE);

                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }

                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Preparing the progress dialog is what starts the fetch. Each result, or an empty
                // one, goes to showTrackInfo.
                final AudioItem track = pendingTrack;

                if (track != null)
                {
                    if (track.type.isLiveStream())
                    {
                        // A stream that failed last time is not fetched again; showTrackInfo is
                        // given the shared empty StreamStats instead.
                        if (differsFromLastFailed(track.uri))
                        {
                            pendingTrack = track;

                            StreamInfoTask2.DownloadListener2 listener = new StreamInfoTask2.DownloadListener2()
                            {
                                @Override
                                public void onStreamStats(StreamStats trackInfo)
                                {
                                    showTrackInfo(track, trackInfo);
                                }

                                @Override
                                public void onError(String url, int code)
                                {
                                    // Codes -1 and -3 keep the URL in lastFailedUrl.
                                    if (code == -1 || code == -3)
                                    {
                                        lastFailedUrl = url;
                                    }
                                    // Any error ends the fetch: its state is cleared, the progress
                                    // dialog is removed and a toast is shown.
                                    trackInfoTask = null;
                                    pendingTrack = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    showToast(getString(R.string.unable_to_get_track_info));
                                }
                            };

                            StreamInfoTask2 task = new StreamInfoTask2(listener);

                            trackInfoTask = task;
                            task.execute(new String[] {track.uri});
                        }
                            else
                            {
                                showTrackInfo(track, StreamStats.empty());
                            }
                    }
                    else
                    {
                        pendingTrack = track;

                        TrackInfoListener listener = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo)
                            {
                                // A null result means the file info could not be read; the error
                                // toast names the track URI.
                                if (trackInfo == null)
                                {
                                    trackInfoTask = null;
                                    pendingTrack = null;

                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    showToast(getString(R.string.error_unable_to_get_file_information, track.uri));
                                }
                                    else if (trackInfo instanceof StreamStats)
                                {
                                    showTrackInfo(track, (StreamStats)trackInfo);
                                }
                                    else
                                    {
                                        showTrackInfo(track, trackInfo);
                                    }
                            }
                        };

                        // Asset tracks are read through an AssetFileDescriptor. A playlist folder,
                        // when set, goes in front of the URI: folder radio and uri a.mp3 open
                        // radio/a.mp3.
                        if (track.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);

                            trackInfoTask = task;

                            try
                            {
                                String path = track.uri;
                                String folder = playlist != null ? playlist.folder : null;

                                if (folder != null && !"".equals(folder))
                                {
                                    path = folder + "/" + path;
                                }

                                // openFd throws IOException when the asset cannot be opened. The
                                // catch clears the fetch and posts the dialog removal, so it runs
                                // after this preparation returns.
                                task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                            }
                                catch (IOException e)
                                {
                                    e.printStackTrace();

                                    trackInfoTask = null;
                                    pendingTrack = null;

                                    if (uiHandler != null)
                                    {
                                        uiHandler.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                showToast(getString(R.string.error_unable_to_get_file_information, track.uri));
                                            }
                                        });
                                    }
                                }
                        }
                        else
                        {
                            // Other tracks are fetched by URI with StreamInfoTask.
                            StreamInfoTask task = new StreamInfoTask(listener);

                            trackInfoTask = task;
                            task.execute(new String[] {track.uri});
                        }
                    }
                }
                else if (uiHandler != null)
                {
                    // With no pending track there is nothing to fetch. The dialog removal is
                    // posted so it happens after the dialog finishes preparing.
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }

                break;
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Reloads the content ad into the same container onCreate uses.
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // The fetch is cancelled so its listener does not update a destroyed activity. The service
        // reference is dropped here because onStop already unbinds.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The scroll position is written on every pause, so restoreListPosition finds it later.
        saveListPosition();

            configChanging = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For an expandable playlist, the manager's status decides the next step. EXPANDED starts
        // a new expansion, SAVED starts a load from file with the one-day limit, and any other
        // status does nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio252420_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
                else if (status == PlaylistStatus.SAVED)
                {
                    startPlaylistLoad(PLAYLIST_MAX_AGE);
                }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Everything needed to rebuild the dialog and the controls is saved. The scroll offset is
        // read from the live ScrollView only while the dialog shows; otherwise no offset is
        // written, and restoring defaults to 0.
        super.onSaveInstanceState(outState);

        // pendingTrack is parcelled so an interrupted fetch starts again after recreation.
        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);

        outState.putString("LastBad7Html", lastFailedUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View view = trackInfoView.findViewById(R.id.scrollview);

                if (view != null)
                {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Player type is read from PodcastPreferences on each start.
        playerSource = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates AudioService if needed. The START action and
        // player type travel in the binding intent, and onServiceConnected finishes the setup.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            Intent startIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);

            startIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", PLAYER_TYPE);

            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and unregistered in onStop, so it handles
        // broadcasts only while the screen is started.
        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new Radio252420.AudioServiceReceiver();

            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Radio252420.SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        // Playlist manager results arrive only between onStart and onStop; onRestart reads the
        // manager's status directly instead.
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252420.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.mivorio.dev542436.app514676.Radio252420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.Radio252420.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.Radio252420.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.Radio252420.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Radio252420.PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // The controls refresh now in case the service is already bound; otherwise
        // onServiceConnected does it.
        refreshPlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop, unless the manager is already saving or
        // expanding.
        if (playlistExpandable)
        {
            if (!Radio252420_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // The cache sync task is cancelled; its loops check isCancelled at each step and stop
        // early.
        if (cacheSyncTaskRef != null)
        {
            cacheSyncTaskRef.cancel(true);
            cacheSyncTaskRef = null;
        }
        // The blink stops and the time view is made visible again before the cached views are
        // dropped.
        stopTimeBlink();

        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(playbackConnection);

            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);

            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);

            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);

            playlistReceiver = null;
        }

        // Pending progress ticks posted on the time view are removed, so they do not fire while
        // the screen is stopped.
        if (currentTimeView != null)
        {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // The cached views are cleared. A null trackTitleView later makes refreshPlaybackUi take
        // the title from the service again.
        this.trackTitleView = null;
        this.seekBar = null;

        // Collapses the spinner and clears startProgressPending.
        this.hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int actionColor)
    {
        // A bgColor of -1 means no background swatch; the action color is still applied below.
        if (bgColor != -1)
        {
            this.toolbarColor = bgColor;

                LinearLayout ourLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (ourLayout != null)
            {
                ourLayout.setBackgroundColor(toolbarColor);
            }
        }

        this.applyToolbarColor(actionColor);
    }

    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // No menu is built without a playlist or for a position outside it. Each entry uses its
        // group id as the command and the position as its item id.
        if (playlist == null)
            return;

        boolean hasTrack = playlist.isValidIndex(position);

        if (!hasTrack)
            return;

        AudioItem item = playlist.getItem(position);

        if (item != null)
        {
            menu.setHeaderTitle(item.title);

            menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only where telephony is available; isTelephonyAvailable
        // also counts a missing TelephonyManager as available.
        if (ringtoneEnabled && isTelephonyAvailable())
        {
            menu.add(CONTEXT_MENU_PLAYLIST_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationSoundEnabled)
        {
            menu.add(CONTEXT_MENU_PLAYLIST_NOTIFICATION_SOUND, position, 0,
                R.string.audio_context_menu_notification_sound);
        }

        if (alarmSoundEnabled)
        {
            menu.add(CONTEXT_MENU_PLAYLIST_ALARM_SOUND, position, 0,
                R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled)
        {
            menu.add(CONTEXT_MENU_PLAYLIST_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    private void playTrack(int position)
    {
        // The playlist index moves first, so the adapter and the service both see the chosen
        // track.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        // The item comes from the adapter. Without an adapter, an item or a service, nothing
        // plays, though the index has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

        if (adapter != null)
            item = (AudioItem)adapter.getItem(position);

        if (item != null && this.audioService != null)
        {
            // The service gets this playlist, the player type and autoplay off before the PLAY
            // intent carries the index.
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = PLAYER_TYPE;
            this.audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping trackTitleView makes refreshPlaybackUi set the title from the service.
            trackTitleView = null;

            // If the service is not bound yet, the same play intent is used to bind; otherwise the
            // controls refresh at once.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
                else
                {
                    refreshPlaybackUi();
                }
        }
    }

    /**
     * Builds title (artist, album, year) from only the parts present, adds the URI for remote
     * items, and wraps the result in listening_to. For example, title Song, album LP, year 1999
     * and no artist gives Song (LP, 1999). An untitled item falls back to its URI; a null item
     * gives listening_to with an empty string.
     */
    private String nowPlayingText(AudioItem item)
    {
        String npTitle = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                npTitle = title;

                if (haveArtist || haveAlbum || haveYear)
                {
                    npTitle = npTitle + " (";

                    if (haveArtist)
                    {
                        npTitle = npTitle + artist;

                        if (haveAlbum)
                            npTitle = npTitle + ", " + album;

                        if (haveYear)
                            npTitle = npTitle + ", " + year;
                    }
                        else if (haveAlbum)
                        {
                            npTitle = npTitle + album;

                            if (haveYear)
                                npTitle = npTitle + ", " + year;
                        }
                            else if (haveYear)
                            {
                                npTitle = npTitle + year;
                            }

                    npTitle = npTitle  + ")";
                }

                // The URI is added only to titled items here; untitled items already show the URI
                // alone.
                if (item.isRemote())
                {
                    if (npTitle.length() > 0)
                        npTitle = npTitle + " ";

                    npTitle = npTitle + item.uri;
                }
            }
            else
            {
                String url = item.uri;

                if (url != null && url.length() > 0)
                    npTitle = item.uri;
            }
        }

        return getString(R.string.listening_to, npTitle);
    }

    private void setCurrentTimeText(String text)
    {
        // The time view is looked up the first time it is needed, and nothing is shown while it
        // cannot be found.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view is missing, so the text is still saved and
        // reapplied after recreation.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Asks the playlist manager to expand the playlist from the four resource arrays and save it
     * afterwards. A playlist built from only name, modes and owner goes first through
     * setCurrentPlaylist. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null,
            getApplicationContext(), Radio252420_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = "Radio252420/radio_playlist_64";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio252420_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio252420_track_files);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio252420_track_titles);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio252420_track_descriptions);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio252420_track_types);

        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner shows now, or when the menu is next built.
        showRefreshAction();
    }

    /**
     * The result comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
     * receiver expand the playlist instead.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent(Radio252420.ACTION_LOAD_PLAYLIST, null,
            this, Radio252420_PlaylistManager.class);

        intent.putExtra(Radio252420.EXTRA_PLAYLIST_FILENAME, Radio252420.PLAYLIST_FILENAME);
        intent.putExtra(Radio252420.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);

        startService(intent);
    }

    private void refreshPlaylistView()
    {
        if (this.playlistView == null)
            return;

        // The adapter is created once with this activity as its click and context menu listener;
        // later calls only swap its playlist.
        if (this.playlistView.getAdapter() == null)
        {
            this.playlistView.setAdapter(new PlaylistAdapter(this, this, this,
                this.playlist, R.layout.audio_list_row_radio252420));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved scroll row is applied after every refresh.
        restoreListPosition();

        // Autoplay needs both a playlist and a bound service. A launch index wins over
        // pendingAutoPlay. Playback starts only if the service is stopped, or paused on another
        // playlist, so reopening the screen does not interrupt playback of this list.
        if (playlist != null)
        {
            if (audioService != null)
            {
                if (autoPlayIndex >= 0)
                {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSamePlaylist(currentPlaylist);

                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    {
                        playTrack(autoPlayIndex);
                    }

                    // The launch index is used up whether or not it played.
                    autoPlayIndex = -1;
                }
                else if (pendingAutoPlay)
                {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSamePlaylist(currentPlaylist);

                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    {
                        playTrack(0);
                    }
                }
                else
                {
                    // With no autoplay request, nothing more happens and pendingAutoPlay is left
                    // as it is.
                    return;
                }

                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Preference file holding the REPEAT_MODE and PLAYLIST_MODE choices.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads listIndex from this activity's own preferences, defaulting to row 0.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is stored, or 0 when no row is fully visible.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor edit = preferences.edit();

                if (edit != null)
                {
                    edit.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        // The player state and current index are stored too when a playlist
                        // exists. commit writes to disk before returning.
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and playlist exist and the service's playlist counts as the
     * same playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        if (audioService != null && playlist != null)
        {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return false;
    }

    /**
     * A null URL counts as not different, so no fetch starts for it.
     */
    private boolean differsFromLastFailed(String url)
    {
        return (url != null && !url.equals(lastFailedUrl));
    }

    /**
     * True only with the cache service bound and a non-empty name whose cache path exists on disk.
     */
    private boolean isCacheFileValid(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getCachePath(fileName)).exists();
    }

    private void showTrackInfo(final AudioItem track, final TrackInfo info)
    {
        // The fetch state is cleared at once. The dialog work is posted through uiHandler so it
        // runs on the main thread.
        trackInfoTask = null;
        pendingTrack = null;

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    String shoutcast = "";

                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // StreamStats.empty() is compared by identity and handled like a file result,
                    // so a skipped stream shows only its title.
                    if (info instanceof StreamStats && info != StreamStats.empty())
                    {
                        StreamStats streamStats = (StreamStats) info;
                        String CR = System.getProperty("line.separator");

                        // A current song title appears under the station title after a blank line.
                        if (streamStats.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = track.title + CR + CR + streamStats.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = track.title;
                        }

                        // Any nonzero status reads as online. The listener counts, peak, maximum
                        // and bitrate each go on their own line.
                        String statusStr = getString(streamStats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        shoutcast = statusStr + CR + getString(R.string.metadata_current_listeners, streamStats.currentListeners,
                            streamStats.uniqueListeners) + CR + getString(R.string.metadata_peak_listeners, streamStats.peakListeners) +
                            CR + getString(R.string.metadata_max_listeners, streamStats.maxListeners) + CR + getString(R.string.metadata_bitrate, streamStats.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = track.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year come from a file's tags, else they are emptied so
                    // values from a previous dialog do not show.
                    trackInfoArtist = info != null ? info.artist : "";
                    trackInfoAlbum = info != null ? info.album : "";
                    trackInfoYear = info != null ? info.year : "";
                    trackInfoDescription = track.description;
                    // A new dialog starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    differsFromLastFailed(track.uri);
                }
            });
        }
    }

    private void showToast(String text)
    {
        // Null or empty text shows nothing; otherwise the shared toast gets the new text and is
        // shown again.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The shuffle mode comes from this screen's playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null)
        {
            if (this.playlist != null)
                shuffleMode = this.playlist.shuffleMode;
                else if (audioService != null)
                    shuffleMode = audioService.getShuffleMode();
                    else
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Lowercases Radio and adds the suffix, giving radio_event.
     */
    private static String getEventName()
    {
        String lowerCaseName = "Radio";

        lowerCaseName = lowerCaseName.toLowerCase();

        return lowerCaseName + "_event";
    }

    /**
     * A color of -1 means derive it: themeColor becomes the toolbar theme's text color when that
     * theme attribute resolves, and otherwise keeps its previous value. Any other color is used as
     * given. The play, pause and stop buttons and the title and time texts are then tinted with
     * themeColor.
     */
    private void applyToolbarColor(int color)
    {
        if (color == -1)
        {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (resId != 0)
            {
                this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));

                color = this.themeColor;
            }
        }

            else
            {
                this.themeColor = color;
            }

        // tintColor starts as themeColor and becomes the theme's accent color when the toolbar
        // theme exists, with themeColor as fallback.
        this.tintColor = this.themeColor;

        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (resId != 0)
        {
            this.tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), this.themeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null)
        {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null)
        {
            trackTitle.setTextColor(themeColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);

        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(themeColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);

        if (stopButton != null)
        {
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The playlist reaches the manager through setCurrentPlaylist before the SAVE intent, which
     * carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null,
            this, Radio252420_PlaylistManager.class);

        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);

        Radio252420_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track position
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens unless both a bound service and a new playlist exist.
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioServicePlaylist = audioService.getPlaylist();

            if (audioServicePlaylist != null)
            {
                Playlist.prepare();

                // When the service holds a different instance, the new copy takes over the
                // service's current position.
                if (!audioServicePlaylist.equals(this.playlist))
                {
                    // A service playing some other playlist is left untouched.
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service's index is trusted only if its item matches the service's
                    // current item. Otherwise the current item is looked up in the new list, first
                    // as an item and then by URI, giving -1 when absent or when there is no
                    // current item.
                    int currentPosition = audioServicePlaylist.getCurrentIndex();

                    if (currentPosition == -1 ||
                        !AudioItem.areSame(audioServicePlaylist.getItem(currentPosition),
                        audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            currentPosition = newPlaylist.indexOf(currentItem);

                            if (currentPosition == -1)
                                currentPosition = newPlaylist.indexOfUri(currentItem.uri);
                        }
                            else
                                currentPosition = -1;
                    }

                    // An invalid index leaves the new list's own current index as it is.
                    if (newPlaylist.isValidIndex(currentPosition))
                    {
                        newPlaylist.setCurrentIndex(currentPosition);
                    }
                }

                // The new list takes the service's player state, so its rows show the right
                // playback state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    /**
     * Before API level 23 (M) there is no runtime write-settings check, so permission counts as
     * granted.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

            return true;
    }

    /**
     * One listener handles both buttons and switches on the button id; dismissing the dialog goes
     * to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void requestWriteSettingsThenRingtone(final int ringtoneType, final int position)
    {
        // The request is parked so onActivityResult can resume it after the settings page.
        pendingRequestType = ringtoneType;
        pendingRequestTrack = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // OK opens the system write-settings page for this package.
                            // onActivityResult matches request code 50.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                            startActivityForResult(intent, 50);

                            break;

                        // Cancel, any other button, or dismissing the dialog clears the parked
                        // request.
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestType = -1;
                            pendingRequestTrack = -1;

                            break;

                        default:
                            pendingRequestType = -1;
                            pendingRequestTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestType = -1;
                    pendingRequestTrack = -1;
                }
            });
    }
        /**
         * This is the second check, after write-settings: storage write permission. With it the
         * track is set at once. Without it the permission is requested with the sound type as
         * request code, after a rationale dialog when the system says one is due, and
         * onRequestPermissionsResult finishes the job.
         */
        private void setRingtoneAfterPermission(int ringtoneType, int position)
        {
            pendingRequestType = ringtoneType;
            pendingRequestTrack = position;

            if (!canWriteToExternalStorage())
            {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio252420.this,
                                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestType);

                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingRequestTrack = -1;

                                        break;

                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestTrack = -1;

                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                            }
                        });
                }
                    else
                    {
                        ActivityCompat.requestPermissions(this,
                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            ringtoneType);
                    }
            }
                else
                {
                    // The group id picks the RingtoneManager type: 1 ringtone, 2 notification, 3
                    // alarm.
                    switch (ringtoneType)
                    {
                        case CONTEXT_MENU_PLAYLIST_RINGTONE:
                            setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                            break;

                        case CONTEXT_MENU_PLAYLIST_NOTIFICATION_SOUND:
                            setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                            break;

                        case CONTEXT_MENU_PLAYLIST_ALARM_SOUND:
                            setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                            break;
                    }

                    // The request is done, so nothing stays parked.
                    pendingRequestType = -1;
                    pendingRequestTrack = -1;
                }
        }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the sound type and the position comes from pendingRequestTrack. A
        // grant sets the sound. A denial, or an empty result when the request was interrupted,
        // does nothing.
        switch (requestCode)
        {
            case CONTEXT_MENU_PLAYLIST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case CONTEXT_MENU_PLAYLIST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case CONTEXT_MENU_PLAYLIST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The parked request is cleared in every case, including codes passed to the base class.
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result code does not say whether permission was given, so back from the settings
        // page it is checked again. A parked request then moves on to the storage check.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestType != -1 && pendingRequestTrack != -1)
                {
                    setRingtoneAfterPermission(pendingRequestType, pendingRequestTrack);
                }
            }
                else
                {
                    pendingRequestType = -1;
                    pendingRequestTrack = -1;
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        switch (view.getId())
        {
            case R.id.play:
                // Play hands this playlist to the service and starts at the playlist's current
                // index.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // Without a playlist, the index sent is 0.
                    int currentIndex = 0;

                    if (playlist != null)
                    {
                        currentIndex = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", PLAYER_TYPE);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

                break;

            case R.id.prev:
                // When the service is playing this playlist it steps back itself. Otherwise only
                // the shown selection moves and the list redraws.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                    else if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                break;

            case R.id.pause:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;

            // Same rule as previous, moving forward with a MANUAL advance when the service is not
            // playing this list.
            case R.id.next:
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                    else if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                break;

            case R.id.indicator_shuffle:

            // Switches between the two modes and shows a toast naming the new one.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

                break;

            case R.id.indicator_repeat:

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; without a playlist it
                // starts from OFF.
                Playlist.RepeatMode oldRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch(oldRepeatMode)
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
                }

                break;
        }
    }

    /**
     * Sets the mode on the service and the playlist and saves it as REPEAT_MODE, so the choice
     * lasts after the screen closes. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor edit = preferences.edit();

            if (edit != null)
            {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sets the mode on the screen's playlist and on the service's playlist, which may be the same
     * object, and saves it as PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor edit = preferences.edit();

            if (edit != null)
            {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private boolean canWriteToExternalStorage()
    {
        return android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only or missing storage fails.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private boolean isTelephonyAvailable()
    {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means no
        // phone.
        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid item, not a live stream, and a
     * phone only for ringtones. Each failure shows its own toast. On success, SetRingtoneService
     * gets the item, the playlist folder and the type.
     */
    private void setTrackAsSound(int position, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(position))
                    audioItem = playlist.getItem(position);

                if (audioItem != null)
                {
                    if (!audioItem.type.isLiveStream())
                    {
                        if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                            return;
                        }

                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            soundTypeLabel(type)), Toast.LENGTH_LONG).show();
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
                Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    soundTypeLabel(type)), Toast.LENGTH_LONG).show();
            }
    }

    private String soundTypeLabel(int type)
    {
        int resId;

        switch (type)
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

            // Only the three RingtoneManager types have labels, and the callers in this class pass
            // only those three; any other value throws.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * The controls change only while the service is playing this playlist. The title is taken from
     * the service only if trackTitleView was dropped, and the time shows the position, or 0:00
     * when it is -1.
     */
    private void refreshPlaybackUi()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            boolean hasTrack = audioService.hasCurrentTrack();

            if (hasTrack)
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();

                if (pos != -1)
                {
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else
                    setCurrentTimeText("0:00");

                if (audioService.isPlaying())
                {
                    if (currentTimeView != null)
                    {
                        currentTimeView.removeCallbacks(progressUpdater);
                        // Removing before posting keeps at most one progressUpdater queued on this
                        // view; the first tick comes one second later.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
                setCurrentTimeText("0:00");

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Play and pause share a slot, so one is visible and the other gone. Pause shows only when
     * playing and the playing list is this one.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = false;

        if (playing)
            if (isPlayingThisPlaylist())
                showPause = true;

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
                else
                    playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
                else
                    pauseButton.setVisibility(View.GONE);
        }
    }

    private void startTimeBlink()
    {
        if (blinkController != null)
            blinkController.start();
    }

    /**
     * Stopping waits until the time view exists. The view is then made visible because the blink
     * may have left it hidden.
     */
    private void stopTimeBlink()
    {
        if (blinkController != null && currentTimeView != null)
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up the first time, and progress and time are set back to zero.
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

        setCurrentTimeText("0:00");
    }

    /**
     * Ticks about once a second. It copies the service position into the seek bar and time text,
     * then posts itself again on the seek bar, or on the time view when there is no seek bar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // It posts itself again only while the service reports playing, so pausing or
                    // stopping ends the chain.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                        setCurrentTimeText("0:00");

                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Expands the refresh item's action view to show progress. If the menu is not built yet,
     * startProgressPending makes onCreateOptionsMenu do it later.
     */
    private void showRefreshAction()
    {
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            this.startProgressPending = false;
        }
            else
                this.startProgressPending = true;
    }

    /**
     * Collapses the action view if the item exists, and clears any pending start either way.
     */
    private void hideRefreshAction()
    {
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

            this.startProgressPending = false;
    }

    /**
     * A background pass that matches cache records to files and playback. For each item with a
     * cache entry, the cached flag is cleared when the file is gone or caching is off, and
     * DOWNLOADED entries become cached or go back to NONE. Stale PLAYING or STREAMING marks become
     * STOPPED. It returns true if anything changed, so onPostExecute redraws.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Radio252420 radio;

        CacheSyncTask(Radio252420 radio)
        {
            this.radio = radio;
        }

        @Override
        protected final Boolean doInBackground(Void[] params)
        {
            boolean changes = false;

            if (radio.playlist != null && radio.cacheService != null)
            {
                boolean cachingToSdCard = CacheSettings.isCacheEnabled();
                boolean queuingEnabled = CacheSettings.isAutoDownloadEnabled();

                if (radio.audioService != null)
                {
                    boolean samePlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // With another playlist playing, the active item is AudioItem.empty(), so no
                    // row counts as current.
                    AudioItem activeItem = samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int size = radio.playlist.size();

                    // isCancelled is checked at each step, so the cancel in onStop ends the loop
                    // early.
                    for (int pos = 0; pos < size && !isCancelled(); pos = pos + 1)
                    {
                        AudioItem item = radio.playlist.getItem(pos);

                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(activeItem);

                            if (radio.cacheService.hasEntry(url))
                            {
                                CacheItem cacheItem = radio.cacheService.getItem(url);

                                if (cacheItem.cached)
                                {
                                    // A cached entry stays cached only while caching is enabled
                                    // and its file still exists.
                                    boolean isCached = (cachingToSdCard && radio.isCacheFileValid(cacheItem.fileName));

                                    if (!isCached)
                                    {
                                        radio.cacheService.setFlag(url, false);
                                        changes = true;
                                    }
                                }
                                    else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        // A finished download becomes cached if its file exists;
                                        // otherwise its state goes back to NONE. Both count as a
                                        // change.
                                        boolean isCached = (cachingToSdCard && radio.isCacheFileValid(cacheItem.fileName));

                                        if (isCached)
                                        {
                                            radio.cacheService.setFlag(url, true);
                                        }
                                            else
                                            {
                                                radio.cacheService.setState(url, CacheItem.CacheState.NONE);
                                            }

                                        changes = true;
                                    }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto download on, an entry still QUEUED is passed to
                                // download again if the item is downloadable and not a live
                                // stream.
                                if (queuingEnabled && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        radio.cacheService.download(item.uri);
                                }
                                    else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                    {
                                        // A PLAYING or STREAMING mark on a row that is not the
                                        // current item of this playlist is reset to STOPPED.
                                        if (!samePlaylist || !isCurrentItem)
                                        {
                                            radio.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                            changes = true;
                                        }
                                    }
                            }

                            // The current item of this playlist is marked STREAMING or PLAYING
                            // while the service plays, and PAUSED while it is paused.
                            if (samePlaylist && isCurrentItem)
                            {
                                if (radio.audioService.isPlaying())
                                {
                                    radio.cacheService.setState(url, radio.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);

                                    changes = true;
                                }
                                    else if (radio.audioService.isPaused())
                                    {
                                        radio.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                        changes = true;
                                    }
                            }
                        }
                    }
                }
                    else
                    {
                        // Without a service, only the file checks run; no playback marks change.
                        int size = radio.playlist.size();

                        for (int pos = 0; pos < size && !isCancelled(); pos = pos + 1)
                        {
                            AudioItem item = radio.playlist.getItem(pos);

                            if (item != null)
                            {
                                String url = item.uri;

                                if (radio.cacheService.hasEntry(url))
                                {
                                    CacheItem cacheItem = radio.cacheService.getItem(url);

                                    if (cacheItem.cached)
                                    {
                                        boolean isCached = (cachingToSdCard && radio.isCacheFileValid(cacheItem.fileName));

                                        if (!isCached)
                                        {
                                            radio.cacheService.setFlag(url, false);
                                            changes = true;
                                        }
                                    }
                                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                        {
                                            boolean isCached = (cachingToSdCard && radio.isCacheFileValid(cacheItem.fileName));

                                            if (isCached)
                                            {
                                                radio.cacheService.setFlag(url, true);
                                            }
                                                else
                                                {
                                                    radio.cacheService.setState(url, CacheItem.CacheState.NONE);
                                                }

                                            changes = true;
                                        }
                                }
                            }
                        }
                    }
            }
                else if (radio.playlist != null)
                {
                    AudioCacheService cacheService = radio.cacheService;
                }

            return changes;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
            // Redraws only after a run that was not cancelled and changed something, and only
            // while the list view exists.
            if (!isCancelled() && result && radio.playlistView != null)
            {
                RecyclerView.Adapter adapter = radio.playlistView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives playback broadcasts from AudioService. All of them are ignored unless the service
     * is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                AudioService.PlaybackState state;

                intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);

                // The STATE extra holds a PlaybackState name; valueOf throws for a null or unknown
                // name.
                state = AudioService.PlaybackState.valueOf(stateString);

                switch (state)
                {
                    // Preparing shows the new title and the pause button, and sets the time back
                    // to zero.
                    case Preparing:

                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;

                    // Stopped sets progress to zero and blanks a real title, but leaves the
                    // no_track placeholder.
                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;

                    // Playing refreshes the controls, which also schedules progress ticks.
                    case Playing:
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        break;

                    // Paused shows the play button and makes the elapsed time blink.
                    case Paused:

                        updatePlayPauseButtons(false);
                        startTimeBlink();

                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so their playback marks follow.
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
                else
                if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action))
                {
                    // POSITION_CHANGED carries the seek position, shown formatted; it is 0 when
                    // the extra is missing.
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                        else
                        {
                            int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);

                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                }
                    else
                    if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                    {
                        String nowPlaying = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");

                        // An empty text becomes no_track. While stopped, a real title is replaced
                        // by an empty string, as in the Stopped state.
                        if (nowPlaying == null || nowPlaying.length() == 0)
                        {
                            nowPlaying = getString(R.string.no_track);
                        }
                            else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                            {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                {
                                    nowPlaying = "";
                                }
                            }

                        setTrackTitle(nowPlaying);
                    }
                        else
                        if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action))
                        {
                        }
                            else
                            if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action))
                            {
                                // Errors from the service show in the title line.
                                String errorMessage = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");

                                if (errorMessage != null)
                                {
                                    setTrackTitle(errorMessage);
                                }
                            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
                else
                    if ("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action))
                    {
                    }
        }
    }

    /**
     * Applies results from Radio252420_PlaylistManager. A loaded or expanded playlist replaces the
     * current one, keeps its modes, goes to the service and is shown. A failed load leads to an
     * expansion. A finished expansion, or an expansion error, stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // A loaded playlist reaches this class through the manager's static current-playlist
            // slot, not through the intent.
            if ("com.mivorio.dev542436.app514676.Radio252420.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean handToService = true;

                // handToService is decided against the playlist about to be replaced, before
                // playlist is reassigned below. It is true when the service is bound and holds
                // either no playlist or one sameAs the current one.
                if (audioService == null
                    || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    handToService = false;
                }

                // Loaded playlists keep the activity's current repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio252420_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded playlist is written back to its file right after it is shown.
                    savePlaylist();

                    if (handToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }

                    // The controls refresh and, if the service is paused on this playlist, the
                    // time starts blinking.
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startTimeBlink();
                    }
                }
            }
                else
                    if ("com.mivorio.dev542436.app514676.Radio252420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                    {
                        // No usable saved file, so the playlist is rebuilt from resources.
                        expandPlaylist();
                    }
                        else
                        if ("com.mivorio.dev542436.app514676.Radio252420.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                        {
                            // Same choice and mode handling as for a loaded playlist, but without
                            // saving, since the expand request already asks the manager to save.
                            boolean handToService = true;

                            if (audioService == null
                                || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                            {
                                handToService = false;
                            }

                            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                            Playlist.ShuffleMode shuffleMode = getShuffleMode();

                            Playlist newPlaylist = Radio252420_PlaylistManager.getCurrentPlaylist();

                            if (newPlaylist != null)
                            {
                                playlist = newPlaylist;
                                playlist.repeatMode = repeatMode;
                                playlist.shuffleMode = shuffleMode;

                                syncServicePlaylist(playlist);
                                refreshPlaylistView();

                                if (handToService)
                                {
                                    audioService.setPlaylist(playlist);
                                    audioService.playerType = PLAYER_TYPE;
                                }
                            }

                            // The spinner stops even when no playlist came back.
                            hideRefreshAction();
                        }
                            else
                            if ("com.mivorio.dev542436.app514676.Radio252420.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                        {
                        }
                                else
                                if ("com.mivorio.dev542436.app514676.Radio252420.PlaylistManager.broadcast.ERROR".equals(action))
                                {
                                    String statusStr = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");

                                    PlaylistStatus status;

                                    // ERROR carries a PlaylistStatus name; only ERROR_EXPANDING
                                    // changes the UI, by stopping the spinner.
                                    if (statusStr != null)
                                    {
                                        status = PlaylistStatus.valueOf(statusStr);

                                        switch(status)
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

    /**
     * On connect, the service comes from ServiceBinder.serviceRef and the controls refresh at
     * once.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            Radio252420.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            Radio252420.this.serviceBound = true;

            refreshPlaybackUi();

            // A service already paused on this playlist starts the blink again.
            if (audioService != null && isPlayingThisPlaylist()
                && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startTimeBlink();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service holds a non-empty copy of the same playlist, the screen adopts
                // the service's instance so both share one index and state. If it holds none, or
                // an empty one, it receives the screen's playlist. A different non-empty playlist
                // is left as it is.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                        if (playlist.isSamePlaylist(servicePlaylist))
                        {
                            playlist = servicePlaylist;

                            audioService.playerType = PLAYER_TYPE;
                                audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                }
                    else
                    {
                        audioService.setPlaylist(playlist);
                            audioService.playerType = PLAYER_TYPE;

                            audioService.setAutoPlay(false);
                    }

                // Pending autoplay runs here once both sides are ready; the launch index wins over
                // pendingAutoPlay.
                if (autoPlayIndex >= 0)
                {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Stores the cache service, then calls preload with audio_cache.dat and switchTo with this
     * screen's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
                Radio252420.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio252420.this.cacheBound = true;

            Radio252420.this.cacheService.preload("audio_cache.dat");
            Radio252420.this.cacheService.switchTo(Radio252420.CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Disconnection clears the bound flag and cacheHelper, but leaves cacheService set.
            Radio252420.this.cacheBound = false;
            Radio252420.this.cacheHelper = null;
        }
    };

}
