/*
 * Drives a radio-style playlist screen. It shows the playlist in a RecyclerView, controls playback
 * by sending intents to a bound AudioService, and gets its playlist from
 * Radio252339_PlaylistManager, which loads, expands and saves it and answers with local
 * broadcasts. The playlist field is shared with the service: when both hold the same playlist, the
 * activity adopts the service's instance, and the receivers and connection callbacks keep the
 * buttons, title and time text in step with it. onStart binds the service and registers the
 * receivers, and onStop undoes both and saves the playlist, so the screen only reacts to
 * broadcasts while it is started. Track details are fetched by async tasks behind a progress
 * dialog, and setting a ringtone goes through the write-settings and storage permission screens
 * before SetRingtoneService is started.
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
import android.support.v4.view.MenuItemCompat;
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the transport buttons and is passed to the PlaylistAdapter
 * constructor in refreshPlaylistView, so row taps and long presses arrive in onItemClick and
 * onCreateItemContextMenu here.
 */
public class Radio252339 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;

    @Override
    protected boolean isParentReachable() {
        // The check is delegated to the single static ParentChecker shared by every instance of
        // this activity, with the fixed key "material".
        return Radio252339.parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent class names are read from a string-array resource, not listed in code.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    /**
     * Static, so one checker and whatever state it keeps is shared by all instances and outlives a
     * single activity object.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Produces "radio_event": "Radio" and "_event" are joined into "Radio_event", which is then
     * lowercased.
     */
    private static String getAnalyticsEventName() {
        String event = "Radio" + "_event";
        return event.toLowerCase();
    }

    @Override
    public void onDelayedAdLoad() {
        // The base class's delayed handling runs first, then a content ad is loaded into
        // contentAdLayout, the same container onCreate fills at startup.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(Radio252339.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The trackInfo fields are a snapshot of what the track info dialog shows. showTrackInfo fills
     * them, onPrepareDialog copies them into the views, and onSaveInstanceState and onCreate carry
     * them across recreation so a reopened dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical offset of the dialog's scroll view. It is 0 for fresh info and holds the value
     * captured in onSaveInstanceState after recreation, applied by a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState; it is null
     * until the info dialog has been created once.
     */
    private View trackInfoView;
    /**
     * True while the info dialog should be visible. showTrackInfo sets it, the dialog's OK button
     * and cancel listener clear it, and it is saved so onCreate can tell that info was on screen.
     */
    boolean showingTrackInfo;
    /**
     * The item whose details are being fetched. It must be set before PROGRESS_DIALOG_TRACK_INFO
     * is shown, because onPrepareDialog reads it to start the fetch. It is cleared when the fetch
     * ends, fails or is cancelled. onSaveInstanceState stores it so a fetch interrupted by
     * recreation runs again.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, kept so that the progress dialog's cancel listener and onDestroy can
     * cancel it. It is cleared whenever the fetch completes or fails.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream URL whose statistics request failed with an I/O or parse error; isNewUrl
     * compares against it so that URL is not queried again. Because it is volatile, a write from
     * one thread is visible to later reads on another.
     */
    volatile String lastBadUrl;

    @Override
    protected boolean getHandleCustomWindowColor() {
        // The activity colours its own controls in onToolbarSwatchReady and applyThemeColor.
        return false;
    }

    /**
     * -1 marks the value as not yet set. onCreate fills it once with the app's accent colour, and
     * the share fallbacks pass it to AppInfo.getAppName.
     */
    int defaultColor = -1;

    public static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Keys for the instance-state bundle, written in onSaveInstanceState and read back in
     * onCreate. SAVED_GETTING_TRACK_INFO holds the pending item as a Parcelable.
     */
    private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_STATUS_TEXT = "StatusText";

    /**
     * File name the playlist manager loads from and saves to. loadPlaylistFile, expandPlaylist,
     * savePlaylistToFile and the reload intent inside download-and-play all pass this same name.
     */
    private static final String PLAYLIST_FILENAME = "Radio252339_playlist.json";
    /**
     * Name handed to the cache service's switchTo once it connects, after the shared
     * "audio_cache.dat" has been preloaded.
     */
    private static final String CACHE_FILENAME = "Radio252339_cache.dat";
    /**
     * Name given to every Playlist built here, both by expandPlaylist and by the direct build in
     * onCreate.
     */
    private static final String PLAYLIST_KEY = "Radio252339/radio_playlist_1";
    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 milliseconds. onCreate passes it as the maximum age when
     * loading the saved playlist, except while track info is showing or pending, when it passes 0.
     */
    private static final long PLAYLIST_MAX_AGE = (1000 * 60 * 60 * 24);  // 1 day
    /**
     * The same 86,400,000 ms value, used by onRestart when the manager reports the playlist as
     * saved.
     */
    private static final long PLAYLIST_STALE_AGE = (1000 * 60 * 60 * 24);  //  1 day

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * These three codes name the sound to set. They travel in pendingRequestCode, serve as the
     * runtime permission request code, and select the RingtoneManager type in
     * setRingtoneWithPermission and onRequestPermissionsResult.
     */
    private static final int REQUEST_CHECK_RINGTONE = 1;
    private static final int REQUEST_CHECK_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CHECK_ALARM_SOUND = 3;

    /**
     * Ids for the managed dialogs. showDialog creates each one once through onCreateDialog and
     * refills it through onPrepareDialog every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int PROGRESS_DIALOG_TRACK_INFO = 3;

    /**
     * Name of the private preferences file where setShuffleMode and setRepeatMode store the chosen
     * modes under "PLAYLIST_MODE" and "REPEAT_MODE".
     */
    private static final String AUDIO_PREFERENCES = "com.mivorio.dev542436.app514676.AudioActivity";
    /**
     * Keys in the activity's own preferences (getPreferences). savePlaylistState writes all three,
     * and restoreScrollPosition reads the list index back.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Each receiver is created and registered in onStart, then unregistered and nulled in onStop,
     * so a non-null field means it is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced in onStart with the player type from PodcastPreferences.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Together with pendingTrackIndex, this holds a ringtone request across the permission
     * screens. -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * One Toast is kept and reused by showToast, so a new message replaces the text of the one on
     * screen.
     */
    private Toast toast = null;
    /**
     * Set when bindService is called and cleared in onStop after unbinding, so onStart does not
     * bind a second time while a connection is still pending.
     */
    private boolean serviceBindRequested = false;
    /**
     * Whether the resource arrays describe a playlist the manager has to expand. It decides
     * whether onCreate loads the saved file or builds the list directly, whether onStop saves to
     * file, and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection, or a refreshPlaylistView with a connected service,
     * plays track 0 and clears it. onCreate starts it false.
     */
    private boolean playFirstPending;
    private boolean cacheConnected;
    /**
     * True from onRetainCustomNonConfigurationInstance, which runs during a configuration change,
     * until the next onPause.
     */
    private boolean resumeRetained;
    protected RecyclerView recyclerView;
    /**
     * Kept so savePlaylistState can read the first fully visible row and restoreScrollPosition can
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Cancelled and dropped in onStop so a sync does not outlive the visible activity.
     */
    private CacheSyncTask cacheTask;

    @Override
    protected void onToolbarSwatchReady(int actionBarColor, int titleColor) {
        // An actionBarColor of -1 means no colour, and the controls keep their current background.
        // The title colour goes on to applyThemeColor, which treats -1 as a request to derive the
        // colour from the toolbar theme.
        if (actionBarColor != -1) {
            this.toolbarColor = actionBarColor;
            LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColor(titleColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio252339_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each case sets itemHandled; when it stays false the item also goes to the base class. So
        // the repeat entries are passed on when there is no playlist, and the shuffle entries are
        // always passed on after the mode has changed.
        boolean itemHandled;
        switch (item.getItemId()) {
            // Always answers with a toast; no scrolling to a track happens here.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            case R.id.refresh:
                // The scroll position and player state are saved first, then the manager is asked
                // to rebuild the list; the new playlist arrives later as a PLAYLIST_EXPANDED
                // broadcast.
                this.savePlaylistState();
                this.expandPlaylist();
                Radio252339.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                itemHandled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                } else {
                    itemHandled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                } else {
                    itemHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                } else {
                    itemHandled = false;
                }
                break;
            case R.id.share: {
                // The share text is picked in this order: the service's now-playing text (skipped
                // when empty or equal to no_track), then the current item of this activity's
                // playlist, then the app name. When the service's item is remote, its URI is
                // appended after a space if there is text. For example, text "Song" and URI u give
                // the formatted listening_to string for "Song", a space, then u.
                String nowPlaying = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        nowPlaying = this.getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlaying = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.defaultColor));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                this.startActivity(share);
                itemHandled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemHandled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemHandled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    // Stop goes through startService with the service's own stop action, so the
                    // service receives it as a command intent.
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                itemHandled = true;
                break;
            default:
                itemHandled = false;
                break;
        }
        return itemHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateItemContextMenu adds every entry with the row position as item id and the action
        // as group id. Here menuId is therefore a playlist position, and the group chooses what to
        // do with it.
        int menuId = item.getItemId();
        // -1 is not a position, so such items go straight to the base class.
        if (menuId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: // ringtone
                // If write-settings access is already granted, the flow skips to the storage
                // permission stage. Otherwise the system settings screen is requested first and
                // the choice is remembered in the pending fields. The notification and alarm
                // groups below follow the same two steps with their own request codes.
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(Radio252339.REQUEST_CHECK_RINGTONE, menuId);
                    } else {
                        this.requestWriteSettingsPermission(Radio252339.REQUEST_CHECK_RINGTONE, menuId);
                    }
                }
                break;
            case 2: // notification sound
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(Radio252339.REQUEST_CHECK_NOTIFICATION_SOUND, menuId);
                    } else {
                        this.requestWriteSettingsPermission(Radio252339.REQUEST_CHECK_NOTIFICATION_SOUND, menuId);
                    }
                }
                break;
            case 3: // alarm sound
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(Radio252339.REQUEST_CHECK_ALARM_SOUND, menuId);
                    } else {
                        this.requestWriteSettingsPermission(Radio252339.REQUEST_CHECK_ALARM_SOUND, menuId);
                    }
                }
                break;
            case 4: // share
                if (this.shareAllowed) {
                    // share stays null when the item or the playlist is missing, so only the toast
                    // appears and no share activity starts.
                    Intent share = null;

                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(menuId);
                        if (audioItem != null) {
                            String nowPlaying = this.buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.defaultColor));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (share != null) {
                        this.startActivity(share);
                    }
                }
                break;
            case 6: // track info
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(menuId);
                    if (audioItem != null) {
                        // pendingItem must be set before showDialog, because onPrepareDialog for
                        // the progress dialog reads it to decide which fetch to start.
                        pendingItem = audioItem;
                        this.showDialog(PROGRESS_DIALOG_TRACK_INFO);
                    }
                }
                break;
            case 14: // play
            // Both group ids play the track at the menu position.
            case 15:
                this.playTrack(menuId);
                Radio252339.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            case 16: // pause
                // Pause and stop act only when the service is playing this playlist and the menu
                // position is its current track; any other row is ignored. Auto-play is switched
                // off before the command is sent.
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                        if (this.playlist.isCurrentIndex(menuId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                    }
                }
                break;
            case 17: // stop
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                        if (this.playlist.isCurrentIndex(menuId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                    }
                }
                break;
            case 18: // cancel queued item
                if (this.audioService != null && this.playlist != null) {
                    // For the current track of a service-owned playlist, playback stops at once
                    // and the cache size is zeroed if the cache service is bound. For any other
                    // row only the cache size is zeroed, which needs the bound cache service. When
                    // either path runs, listChanged makes the rows redraw.
                    boolean listChanged = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setSize(this.playlist.getUri(menuId), 0);
                        }
                        listChanged = true;
                    } else {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setSize(this.playlist.getUri(menuId), 0);
                            listChanged = true;
                        }
                    }
                    if (listChanged) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 11: // download and play
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(menuId);
                    // Only items that can be downloaded and are not live streams qualify. The play
                    // request is wrapped in a PendingIntent for AudioService. It carries the track
                    // index, playlist id, manager action prefix, optional title, and a second
                    // PendingIntent that reloads the playlist file. The cache service receives
                    // this to fire after the download.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent takes its own code from RequestCodes.next().
                        // PendingIntents for equal intents with the same request code would be
                        // matched as one, so distinct codes keep them apart.
                        int playItemRequestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent playItemIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this, AudioService.class);
                        playItemIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", menuId);
                        playItemIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playItemIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", playlist.id);
                        }
                        playItemIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", Radio252339_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playItemIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Radio252339_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playItemIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                        PendingIntent playItemPaI = PendingIntent.getService(this, playItemRequestCode, playItemIntent, 0);
                        if (playItemPaI != null) {
                            // With the cache service bound, the download starts directly.
                            // Otherwise an intent starts AudioCacheService with the auto-play
                            // PendingIntent as an extra.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.uri, false, true, playItemPaI);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", playItemPaI);
                                this.startService(downloadIntent);
                            }
                            Radio252339.getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            // PendingIntent.getService returned null, so neither the download nor
                            // playback is started.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // download
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(menuId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // The download goes straight to the bound cache service, or an intent
                        // starts the service when it is not bound. The intent's AUTOPLAY is false
                        // here, unlike download-and-play.
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        } else {
                            this.audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            case 19: // delete downloaded audio
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(menuId);
                    if (audioItem != null) {
                        // Same bound-or-intent choice as the download case, with the DELETE
                        // action.
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                        } else {
                            this.audioCacheService.delete(audioItem.uri);
                        }
                    }
                }
                break;
            case 13: // cancel download
                // Cancelling needs the bound cache service; without it the request is dropped.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(menuId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from four parallel resource
     * arrays: files, titles, descriptions and track types. A fresh Playlist named PLAYLIST_KEY,
     * with the current shuffle mode and repeat OFF, is put in the manager's static slot before the
     * service is started. The request also asks for the result to be saved to PLAYLIST_FILENAME.
     * The PLAYLIST_EXPANDED handler stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent expandPlaylist = new Intent("com.mivorio.dev542436.app514676.Radio252339.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio252339_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = PLAYLIST_KEY;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Playlist expandedPlaylist = expander.build();
        Radio252339_PlaylistManager.setPlaylist(expandedPlaylist);
        expandPlaylist.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252339_track_files);
        expandPlaylist.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252339_track_titles);
        expandPlaylist.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252339_track_descriptions);
        expandPlaylist.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252339_track_types);
        expandPlaylist.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandPlaylist.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandPlaylist);
        this.startRefreshAnimation();
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. The cancel
     * listener covers dismissal by back or by a touch outside, so every way out of the dialog
     * reaches one of the two.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Returns true only for a non-null URL that differs from lastBadUrl. With lastBadUrl "a", the
     * URL "a" gives false and "b" gives true. A null URL always gives false, so a live item
     * without a URL goes straight to empty statistics.
     */
    private boolean isNewUrl(String url) {
        if (url != null) {
            if (!url.equals(lastBadUrl)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Runs once per dialog id. Later showDialog calls reuse the dialog and only
        // onPrepareDialog runs, until removeDialog discards it.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so a later save
                                // records that the dialog is gone.
                                Radio252339.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio252339.this.showingTrackInfo = false;
                            }
                        }).create();
                break;
            case PROGRESS_DIALOG_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only an active fetch is cancelled. The dialog is removed, not just
                        // dismissed, so the next showDialog creates a fresh one.
                        if (Radio252339.this.trackInfoTask != null) {
                            Radio252339.this.trackInfoTask.cancel(true);
                            Radio252339.this.trackInfoTask = null;
                            Radio252339.this.pendingItem = null;
                            Radio252339.this.removeDialog(PROGRESS_DIALOG_TRACK_INFO);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        // Called before each showing of a managed dialog, including when the framework restores
        // dialogs after recreation. For the info dialog it copies the trackInfo fields into the
        // view; for the progress dialog it starts the fetch for pendingItem.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Without showingTrackInfo the dialog keeps whatever content it already held.
            if (this.showingTrackInfo) {

                if (this.trackInfoView != null) {
                    //Handle track name
                    TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A null or empty title shows the track_has_no_title string instead.
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            titleText.setText(this.trackInfoTitle);
                        } else {
                            titleText.setText(this.getString(R.string.track_has_no_title));
                        }
                    }

                    //Handle artist
                    View artistLabel = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistSeparator = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    // Each optional row has a heading, a separator and a text view. All three are
                    // shown together when the value is non-empty and all three are hidden with
                    // GONE otherwise, so an empty row leaves no gap. The album, year, stream
                    // statistics and description rows below repeat this pattern.
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.VISIBLE);
                        }
                        if (artistSeparator != null) {
                            artistSeparator.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.GONE);
                        }
                        if (artistSeparator != null) {
                            artistSeparator.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    //Handle album
                    View albumLabel = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumSeparator = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.VISIBLE);
                        }
                        if (albumSeparator != null) {
                            albumSeparator.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.GONE);
                        }
                        if (albumSeparator != null) {
                            albumSeparator.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    //Handle year
                    View yearLabel = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearSeparator = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.VISIBLE);
                        }
                        if (yearSeparator != null) {
                            yearSeparator.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.GONE);
                        }
                        if (yearSeparator != null) {
                            yearSeparator.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    //Handle shoutcast info
                    View shoutcastLabel = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastSeparator = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastSeparator != null) {
                            shoutcastSeparator.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.GONE);
                        }
                        if (shoutcastSeparator != null) {
                            shoutcastSeparator.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    //Handle description
                    View descriptionLabel = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionSeparator = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.VISIBLE);
                        }
                        if (descriptionSeparator != null) {
                            descriptionSeparator.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the view has been laid out
                                // with the new text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Radio252339.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.GONE);
                        }
                        if (descriptionSeparator != null) {
                            descriptionSeparator.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == PROGRESS_DIALOG_TRACK_INFO) {
            // Held in a final local so the callbacks below refer to this item even if pendingItem
            // changes later.
            final AudioItem playlistItem = this.pendingItem;
            if (playlistItem != null) {
                if (playlistItem.type.isLiveStream()) {
                    // A live URL equal to lastBadUrl is not queried again; the dialog opens with
                    // StreamStats.empty() instead.
                    if (this.isNewUrl(playlistItem.uri)) {
                        this.pendingItem = playlistItem;
                        // Live streams get their statistics from StreamInfoTask2. Success goes to
                        // showTrackInfo. An error clears the fetch state, removes the progress
                        // dialog and shows a toast.
                        StreamInfoTask2 streamTask = new StreamInfoTask2(new StreamInfoTask2.DownloadListener2() {
                            @Override
                            public void onStreamStats(StreamStats result) {
                                showTrackInfo(playlistItem, result);
                            }

                            @Override
                            public void onError(String uri, int code) {
                                // An unreachable or unreadable 7.html is not asked for again.
                                if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE) {
                                    Radio252339.this.lastBadUrl = uri;
                                }
                                Radio252339.this.trackInfoTask = null;
                                Radio252339.this.pendingItem = null;
                                Radio252339.this.removeDialog(PROGRESS_DIALOG_TRACK_INFO);
                                Toast.makeText(Radio252339.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                        // Stored before execute so the progress dialog's cancel listener can reach
                        // the task at once.
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{playlistItem.uri});
                    } else {
                        this.showTrackInfo(playlistItem, StreamStats.empty());
                    }
                } else {
                    this.pendingItem = playlistItem;
                    // File items report their tags through this one TrackInfoListener, whichever
                    // task reads them.
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo result) {
                            showTrackInfo(playlistItem, result);
                        }
                    };
                    // Bundled assets are read through an AssetFileDescriptor; any other item goes
                    // to StreamInfoTask by URI.
                    if (playlistItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        this.trackInfoTask = assetTask;
                        try {
                            String filename = playlistItem.uri;
                            // The asset path is built from the playlist folder. For example,
                            // folder "audio" and url "a.mp3" give "audio/a.mp3". A null or empty
                            // folder leaves the URL unchanged, as does a playlist not loaded yet.
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null) {
                                if (!"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                            }
                            // openFd throws IOException when the asset cannot be opened, and then
                            // no task runs.
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure the fetch state is cleared and the progress dialog is
                            // removed, without a toast. The removal is posted so it runs after the
                            // current showDialog call has finished.
                            this.trackInfoTask = null;
                            this.pendingItem = null;
                            if (handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Radio252339.this.removeDialog(PROGRESS_DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask infoTask = new StreamInfoTask(callback);
                        this.trackInfoTask = infoTask;
                        infoTask.execute(new String[]{playlistItem.uri});
                    }
                }
            } else {
                // There is no pending item, for example after recreation when the fetch had
                // already ended, so the progress dialog is removed on the handler's next pass.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Radio252339.this.removeDialog(PROGRESS_DIALOG_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the fetch state at once, then posts the dialog work to handler, which belongs to the
     * main thread, so views are only touched there. The title is the item's title, followed by two
     * line separators and the stream's song title when there is one. For example, title "Station"
     * and song "Tune" give "Station", a blank line, then "Tune".
     */
    private void showTrackInfo(AudioItem item, TrackInfo info) {
        final AudioItem playlistItem;
        final TrackInfo result;
        this.trackInfoTask = null;
        this.pendingItem = null;
        playlistItem = item;
        result = info;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio252339.this.removeDialog(PROGRESS_DIALOG_TRACK_INFO);
                    String shoutcastInfo = "";
                    String infoTitle = playlistItem.title;
                    if (result instanceof StreamStats) {
                        StreamStats stats = (StreamStats) result;
                        // empty() is compared by reference, so only stats other than that instance
                        // produce the stream text.
                        if (stats != StreamStats.empty()) {
                            String nl = System.getProperty("line.separator");
                            if (stats.getSongTitle().length() > 0) {
                                infoTitle += nl + nl + stats.getSongTitle();
                            }
                            StringBuilder sb = new StringBuilder();
                            // A non-zero status picks the online text and 0 picks the offline
                            // text. The current/unique listener, peak, maximum and bitrate lines
                            // follow, each on its own line.
                            sb.append(Radio252339.this.getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                            sb.append(nl);
                            sb.append(Radio252339.this.getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners));
                            sb.append(nl);
                            sb.append(Radio252339.this.getString(R.string.metadata_peak_listeners, stats.peakListeners));
                            sb.append(nl);
                            sb.append(Radio252339.this.getString(R.string.metadata_max_listeners, stats.maxListeners));
                            sb.append(nl);
                            sb.append(Radio252339.this.getString(R.string.metadata_bitrate, stats.bitrate));
                            shoutcastInfo = sb.toString();
                        }
                    }

                    Radio252339.this.trackInfoTitle = infoTitle;
                    Radio252339.this.trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year come from a file's tags; a stream or an unreadable
                    // file has none, so onPrepareDialog hides those three rows.
                    Radio252339.this.trackInfoArtist = result != null ? result.artist : "";
                    Radio252339.this.trackInfoAlbum = result != null ? result.album : "";
                    Radio252339.this.trackInfoYear = result != null ? result.year : "";
                    Radio252339.this.trackInfoDescription = playlistItem.description;
                    // Fresh info starts at the top of the scroll view.
                    Radio252339.this.trackInfoScrollY = 0;
                    Radio252339.this.showingTrackInfo = true;
                    Radio252339.this.showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(playlistItem.uri);
                }
            });
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Radio252339.getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries use the row position as item id and the action as group id, matching the cases
        // in onContextItemSelected. An invalid position gets no entries. The info entry needs an
        // item, and the ringtone entry also needs telephony.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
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
    public void onClick(View v) {
        if (v != null) {
            // Views whose id matches no case fall through the switch and do nothing.
            switch (v.getId()) {
                case R.id.play:
                    // Play hands the activity's playlist to the service and starts from the
                    // playlist's current index, or from 0 when there is no playlist. Without a
                    // service reference the tap is ignored.
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 3;
                        Intent playItemIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = (this.playlist != null) ? this.playlist.getCurrentIndex() : 0;
                        playItemIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
                        playItemIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                        this.startService(playItemIntent);
                        Radio252339.getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (this.audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (this.audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    // When the service is playing this playlist, previous and next are sent as
                    // service commands. Otherwise only the local playlist cursor moves and the
                    // rows redraw; no playback starts.
                    if (this.isPlaylistPlaying()) {
                        Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        this.startService(previousIntent);
                    } else {
                        if (this.playlist != null) {
                            this.playlist.previous();
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (this.isPlaylistPlaying()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        this.startService(nextIntent);
                    } else {
                        if (this.playlist != null) {
                            this.playlist.next(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                    // state.
                    if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and a toast announces each
                    // step.
                    switch (this.getPlaylistRepeatMode()) {
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is forced into the action bar with its icon when shareVisible is set;
        // otherwise it is removed.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareVisible) {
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

        // The refresh item is kept only when needRefresh is set. Its reference lets
        // startRefreshAnimation expand its action view, and a refresh requested before the menu
        // existed (progressWhenReady) starts now.
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set-up runs in this order: base set-up, toolbar and transport controls, list view,
        // restored state, then the playlist. Saved state has to be read before the playlist step,
        // because the saved flags decide the load age and the refresh flags.
        super.onCreate(savedInstanceState);

        // One LocalBroadcastManager serves all three receivers; its broadcasts stay inside this
        // process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Radio252339_activity_title);

        ViewStub transportControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (transportControlsStub != null) {
            // The stub is replaced by the radio_controls layout. NO_ID keeps the inflated root's
            // own id rather than giving it the stub's.
            transportControlsStub.setLayoutResource(R.layout.radio_controls);
            transportControlsStub.setInflatedId(View.NO_ID);

            View transportControls = transportControlsStub.inflate();
            // A null result from inflate leaves the stub hidden.
            if (transportControls == null) {
                transportControlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only while its field is null, then gets this activity as its
        // click listener.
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

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not alter its own size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.defaultColor == -1) {
            this.defaultColor = AppInfo.getAccentColor(this);
        }

        // showingInfo ends true when the info dialog was open or a fetch was pending when the
        // state was saved.
        boolean showingInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            showingInfo = this.showingTrackInfo;
            // Keeps a failed live URL from being queried again after recreation.
            this.lastBadUrl = savedInstanceState.getString(SAVED_LAST_BAD_7_HTML);
            AudioItem infoItem = savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
            this.pendingItem = infoItem;
            if (infoItem != null) {
                showingInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
            // The last title text goes back into the title view straight away.
            this.statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY);
            this.needRefresh = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
        }

        // get the current intent and store its extra values in variables for convenience
        Intent currentIntent = this.getIntent();
        // Read only on a fresh start. After recreation the auto-play request is not read again, so
        // a rotation does not restart the track.
        if (currentIntent != null && savedInstanceState == null) {
            this.autoPlayTrack = currentIntent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            currentIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        this.playFirstPending = false;

        //Restore player state
        if (!Radio252339_PlaylistManager.isLoadingOrExpanding(this)) {
            // The manager is idle here. An expandable playlist is loaded from its saved file, and
            // if that fails, PLAYLIST_NOT_LOADED leads to an expansion. A plain playlist is built
            // here from the four resource arrays and shown at once. While the manager is busy, the
            // playlist arrives later by broadcast, and only the refresh flags and animation are
            // set.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio252339_track_types, R.array.Radio252339_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // With track info open or pending the age is 0; otherwise it is one day.
                long age = (!this.showingTrackInfo && !showingInfo) ? Radio252339.PLAYLIST_MAX_AGE : 0;
                this.loadPlaylistFile(age);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = PLAYLIST_KEY;
                expander = expander.fromResources(this, R.array.Radio252339_track_files, R.array.Radio252339_track_titles, R.array.Radio252339_track_descriptions, R.array.Radio252339_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = this.getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshPlaylistView();
            }
        } else {
            // After recreation these flags came from the saved bundle, so they are computed only
            // on a fresh start.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio252339_track_types, R.array.Radio252339_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            if (Radio252339_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager manager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        // getRotation gives a Surface.ROTATION_* constant; rotation stays -1 if no display is
        // returned.
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // -1 makes applyThemeColor take the colour from the toolbar theme until a swatch arrives
        // through onToolbarSwatchReady.
        this.applyThemeColor(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved so onCreate restores it and the restored progress dialog runs
        // the fetch again.
        if (pendingItem != null) {
            outState.putParcelable(SAVED_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(SAVED_LAST_BAD_7_HTML, this.lastBadUrl);

        outState.putBoolean(SAVED_SHOWING_TRACK_INFO, this.showingTrackInfo);
        // The scroll offset is captured only while the info dialog shows and its view exists.
        // Otherwise the key is left out and onCreate falls back to 0.
        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    this.trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(SAVED_TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(SAVED_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(SAVED_TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(SAVED_TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(SAVED_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(SAVED_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        outState.putBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_STATUS_TEXT, this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react to a restart. Status EXPANDED starts a new expansion,
        // SAVED reloads the file with the one-day age, and any other status changes nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio252339_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistFile(Radio252339.PLAYLIST_STALE_AGE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        this.resumeRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start. The service is bound once, and the three receivers are registered
        // with the local broadcast manager; onStop reverses each of these steps. The final
        // refreshPlayerViews does nothing until a service reference is held.
        streamMode = PodcastPreferences.getPlayerType(this);
        //Bind to AudioService
        if (!this.serviceBound && !this.serviceBindRequested) {
            // Blocks a second bind while this one waits for onServiceConnected.
            this.serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running. The instance arrives
            // later in playbackConnection's onServiceConnected.
            this.bindService(serviceIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // Playback broadcasts go to AudioServiceReceiver, ringtone results to
            // SetRingtoneReceiver, and playlist manager results to PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252339.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252339.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252339.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252339.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        refreshPlayerViews();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position and player state are written on every pause.
        this.savePlaylistState();
        this.resumeRetained = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is neither saving nor expanding, so a
        // running job is not overlapped.
        if (this.playlistExpandable) {
            if (!Radio252339_PlaylistManager.isSavingOrExpanding(this)) {
                this.savePlaylistToFile();
            }
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        this.stopBlinking();
        // Unbinding resets both bind flags, so the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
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
        // Stops the once-a-second progress updates.
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }
        // The cached views are dropped so the next update looks them up again. A null
        // trackTitleView also lets refreshPlayerViews set the title afresh.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // trackInfoTask is the only reference the activity holds to a running fetch, so it is
        // cancelled here before the base teardown.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The write-settings grant is read from Settings.System.canWrite, not from resultCode.
        // When access is granted and a ringtone request is pending, the flow goes on to the
        // storage permission stage; otherwise the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * requestCode here is the sound type chosen in setRingtoneWithPermission, and
     * pendingTrackIndex holds the playlist position. An empty grantResults array, as when the
     * request is interrupted, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CHECK_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneForItem(this.pendingTrackIndex, android.media.RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CHECK_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneForItem(this.pendingTrackIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CHECK_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneForItem(this.pendingTrackIndex, android.media.RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, including codes the base class handles.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // The request is remembered before the dialog shows, because the answer comes back later
        // through onActivityResult.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the write-settings page for this app's package.
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                        startActivityForResult(settingsIntent, Radio252339.REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Radio252339.this.pendingRequestCode = -1;
                        Radio252339.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio252339.this.pendingRequestCode = -1;
                Radio252339.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Second stage of setting a ringtone, after WRITE_SETTINGS is granted: it checks the storage
     * permission. requestCode is one of REQUEST_CHECK_RINGTONE, NOTIFICATION_SOUND or ALARM_SOUND.
     * trackIndex is the playlist position. Both are kept in the pending
     * fields until the flow ends, by success, denial or cancel.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // The storage permission is missing. When the system says a rationale should be shown, a
        // dialog explains first and its OK button requests the permission. Otherwise the
        // permission is requested at once. Either way the answer arrives in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the pending field, which holds the requestCode stored on
                                // entry.
                                ActivityCompat.requestPermissions(Radio252339.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, Radio252339.this.pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio252339.this.pendingRequestCode = -1;
                                Radio252339.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio252339.this.pendingRequestCode = -1;
                        Radio252339.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The request code doubles as the sound type. The pending fields stay set because
            // onRequestPermissionsResult needs pendingTrackIndex for the position.
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            return;
        }
        // The permission is already held, so the sound is set now and the pending request is
        // cleared.
        switch (requestCode) {
            case REQUEST_CHECK_RINGTONE:
                this.setRingtoneForItem(trackIndex, android.media.RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CHECK_NOTIFICATION_SOUND:
                this.setRingtoneForItem(trackIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CHECK_ALARM_SOUND:
                this.setRingtoneForItem(trackIndex, android.media.RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Instance-state keys for the refresh flags, saved and read together with the other SAVED_
     * keys.
     */
    private static final String SAVED_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * Intent extra with the track to auto-play; -1 when it is absent.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * Looked up lazily; onCreate and updatePlayPauseButtons fill them on first use.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private int toolbarColor;
    private int themeColor = -536870913;

    private int toolbarTextColor = -536870913;
    private Playlist playlist;
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * These flags gate both the ringtone, notification, alarm and share entries added in
     * onCreateItemContextMenu and the handling of those entries in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is shown or removed.
     */
    private boolean shareVisible = true;
    /**
     * Set when a refresh animation is requested before the refresh menu item exists;
     * onCreateOptionsMenu starts the animation then. It is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item is shown. It is true for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefresh;
    /**
     * The last text passed to setTrackTitle. It is saved across recreation and compared with
     * no_track when playback stops.
     */
    private String statusText;
    /**
     * Visibility phase of the time text, flipped on each blinker tick.
     */
    private boolean blinkState = false;
    /**
     * Created on the thread that constructs the activity, which is the main thread, so posted
     * runnables update views there.
     */
    private final Handler handler = new Handler();
    private TrackInfoLoader trackInfoLoader;

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int rotation = -1;

    /**
     * A track to play once both the playlist and the service are ready, taken from the intent's
     * AutoPlayTrack extra; -1 means none. refreshPlaylistView or the service connection uses it
     * up.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text. For example, title "Song", artist "A" and year "1999" give "Song (A,
     * 1999)". The URL is appended when isRemote() is set. An item without a title falls back to
     * its URL. The result is always wrapped in listening_to, even when empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String playingText = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String itemArtist = audioItem.artist;
                String itemAlbum = audioItem.album;
                String itemYear = audioItem.year;

                boolean hasArtist = ((itemArtist != null) && (itemArtist.length() > 0));
                boolean hasAlbum = ((itemAlbum != null) && (itemAlbum.length() > 0));
                boolean hasYear = ((itemYear != null) && (itemYear.length() > 0));

                String title = audioItem.title;

                // Only non-empty parts are joined, with ", " inside a single pair of parentheses.
                // Album "B" and year "2001" without an artist give "Song (B, 2001)". With none of
                // the three, the title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + itemArtist;
                        if (hasAlbum) {
                            title = title + ", " + itemAlbum;
                        }
                        if (hasYear) {
                            title = title + ", " + itemYear;
                        }
                    } else {
                        if (hasAlbum) {
                            title = title + itemAlbum;
                            if (hasYear) {
                                title = title + ", " + itemYear;
                            }
                        } else if (hasYear) {
                            title = title + itemYear;
                        }
                    }
                    title = title + ")";
                }

                // Remote items also get their URI after a space, as in "Song (A) u" for URI u.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }

                playingText = title;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                playingText = audioItem.uri;
            }
        }
        playingText = this.getString(R.string.listening_to, playingText);
        return playingText;
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            // The binder carries a reference to the cache service instance. The shared
            // "audio_cache.dat" is preloaded before switching to this activity's own cache file.
            // The instance is kept so context menu actions can call it directly instead of sending
            // intents.
            Radio252339.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio252339.this.cacheConnected = true;
            Radio252339.this.audioCacheService.preload("audio_cache.dat");
            Radio252339.this.audioCacheService.switchTo(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the connected flag and the loader are cleared; audioCacheService keeps its last
            // reference.
            Radio252339.this.cacheConnected = false;
            Radio252339.this.trackInfoLoader = null;
        }
    };

    private void startRefreshAnimation() {
        // If the menu item does not exist yet, the request is stored in progressWhenReady and
        // onCreateOptionsMenu runs it.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // Collapsing ends the animation. progressWhenReady is cleared either way, so a later menu
        // creation does not start it again.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }
    private MenuItem refreshMenuItem;

    /**
     * A named private file shared by the shuffle and repeat settings, separate from the activity
     * preferences that hold the scroll position.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE);
    }

    private boolean isPlaylistPlaying() {
        // True when the service holds this same playlist, whatever the playback state. Here
        // "playing" means the service owns the list, so callers check the actual state themselves.
        boolean isPlaying = false;
        if (this.audioService != null) {
            if (this.playlist != null) {
                Playlist servicePlaylist = this.audioService.getPlaylist();
                if (this.playlist.isSamePlaylist(servicePlaylist)) {
                    isPlaying = true;
                }
            }
        }

        return isPlaying;
    }

    private void updatePlayPauseButtons(boolean startedPlaying) {
        // Pause is shown only when playback has started and the service owns this playlist; in
        // every other case the play button shows.
        boolean playing = false;
        if (startedPlaying) {
            if (this.isPlaylistPlaying()) {
                playing = true;
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void refreshPlaylistView() {
        // Skipped until onCreate has set up the list.
        if (this.recyclerView == null) {
            return;
        }

        // The adapter is created on the first call; later calls only give it the new playlist.
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio252339);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // The list returns to the row saved by savePlaylistState.
        this.restoreScrollPosition();

        if (this.playlist != null) {
            if (this.audioService != null) {
                // With a connected service, an auto-play track starts only when the service is
                // stopped, or paused on another playlist. A service that is playing anything, or
                // paused on this list, is left alone. autoPlayTrack is cleared either way. For
                // example, autoPlayTrack 3 with the service stopped plays track 3 and resets the
                // field to -1.
                if (this.autoPlayTrack >= 0) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        this.playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                    this.playFirstPending = false;
                } else {
                    // Without a pending first-track request there is nothing more to do.
                    if (!this.playFirstPending) {
                        return;
                    }
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        this.playTrack(0);
                    }
                    this.playFirstPending = false;
                }
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = this.getPreferences(android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to the first row when nothing was saved.
            int index = prefs.getInt(PREF_LIST_INDEX, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    private void savePlaylistState() {
        if (this.layoutManager != null) {
            // The first fully visible row. NO_POSITION, which comes back when no row is fully
            // visible, is stored as 0.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = this.getPreferences(android.content.Context.MODE_PRIVATE);
            if (prefs != null) {
                android.content.SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt(PREF_LIST_INDEX, index);
                    if (this.playlist != null) {
                        edit.putString(PREF_PLAYER_STATE, this.playlist.playerState.name());
                        edit.putInt(PREF_CURRENT_TRACK, this.playlist.getCurrentIndex());
                    }

                    // commit writes synchronously before it returns.
                    edit.commit();
                }
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The mode is set on both playlists, which may be the same object, and stored under
        // "PLAYLIST_MODE". The toast appears only for a non-empty message.
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (this.toast == null) {
                    // Created once with empty text; later calls only change the text and show it
                    // again.
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(message);
                    this.toast.show();
                }
            }
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            // The mode comes from this activity's playlist, then from the service, and is
            // SEQUENTIAL when neither exists.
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
     * The current list's repeat mode, or OFF without a list.
     */
    private Playlist.RepeatMode getPlaylistRepeatMode() {
        if (this.playlist != null && this.playlist.repeatMode != null) {
            return this.playlist.repeatMode;
        }
        return Playlist.RepeatMode.OFF;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service is told first, then the local playlist; the mode is then stored under
        // "REPEAT_MODE".
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private void loadPlaylistFile(long maxAge) {
        // Asks the manager to load PLAYLIST_FILENAME with the given maximum age in milliseconds.
        // The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver start an
        // expansion.
        Intent loadPlaylist = new Intent("com.mivorio.dev542436.app514676.Radio252339.PlaylistManager.action.LOAD", null, this, Radio252339_PlaylistManager.class);
        loadPlaylist.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadPlaylist.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(loadPlaylist);
    }

    /**
     * Updates the seek bar and time text once per second. It reposts itself only while the service
     * reports playing, so the loop ends on pause or stop, and refreshPlayerViews starts it again.
     * A position of -1 shows "0:00"; any other position is formatted by TimeFormatter.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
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
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            // The binder's reference yields the service instance. The views are then refreshed,
            // and the time text blinks if this playlist is paused.
            Radio252339.this.audioService = ((AudioService) ((ServiceBinder) binder).serviceRef.get());
            Radio252339.this.serviceBound = true;

            Radio252339.this.refreshPlayerViews();
            if (Radio252339.this.audioService != null) {
                if (Radio252339.this.isPlaylistPlaying()) {
                    if (Radio252339.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio252339.this.startBlinking();
                    }
                }
            }
            if (Radio252339.this.playlist != null) {
                if (Radio252339.this.audioService != null) {
                    Playlist servicePlaylist = Radio252339.this.audioService.getPlaylist();
                    // The playlists are reconciled. A missing or empty service playlist is
                    // replaced by this one. When both hold the same playlist, the activity and
                    // adapter switch to the service's instance, so both share index and state. A
                    // different playlist in the service is left alone.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Radio252339.this.audioService.setPlaylist(Radio252339.this.playlist);
                        Radio252339.this.audioService.playerType = 3;
                        Radio252339.this.audioService.setAutoPlay(false);
                    } else {
                        if (Radio252339.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Radio252339.this.playlist = servicePlaylist;
                            Radio252339.this.audioService.playerType = 3;
                            Radio252339.this.audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) Radio252339.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // A pending auto-play track takes priority over the first-track request; each
                    // plays once and is then cleared.
                    if (Radio252339.this.autoPlayTrack >= 0) {
                        Radio252339.this.playTrack(Radio252339.this.autoPlayTrack);
                        Radio252339.this.autoPlayTrack = -1;
                        Radio252339.this.playFirstPending = false;
                    } else if (Radio252339.this.playFirstPending) {
                        Radio252339.this.playTrack(0);
                        Radio252339.this.playFirstPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; the service reference stays.
            Radio252339.this.serviceBound = false;
        }
    };

    /**
     * Moves the playlist to trackIndex and starts playback there. The item is looked up through
     * the adapter, so nothing plays before the adapter exists, when the index gives no item, or
     * without a service reference. The title view is dropped so that refreshPlayerViews reads the
     * new now-playing text.
     */
    private void playTrack(int trackIndex) {
        PlaylistAdapter adapter;
        AudioItem item;

        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                this.audioService.setAutoPlay(false);
                Intent playItemIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                playItemIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
                this.startService(playItemIntent);

                this.trackTitleView = null;
                // If the service is not bound, it is bound with the same play intent; otherwise
                // the views refresh at once.
                if (!this.serviceBound) {
                    this.serviceBindRequested = true;
                    this.bindService(playItemIntent, Radio252339.this.playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.refreshPlayerViews();
                }
            }
        }
    }

    /**
     * Updates the title, time and buttons only when the service holds this playlist. The title is
     * set only while trackTitleView is null, which is the case after playTrack or onStop reset it;
     * once set, broadcasts keep it current.
     */
    private void refreshPlayerViews() {
        if (this.audioService != null) {
            if (this.isPlaylistPlaying()) {
                if (this.audioService.hasCurrentTrack()) {
                    if (this.trackTitleView == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int currentPosition = this.audioService.getPosition();
                    this.setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");

                    if (this.audioService.isPlaying()) {
                        if (this.timeCurrentView != null) {
                            // Removing before posting leaves a single scheduled update, so
                            // repeated refreshes do not start parallel loops.
                            this.timeCurrentView.removeCallbacks(this.progressUpdater);
                            this.timeCurrentView.postDelayed(this.progressUpdater, 1000);
                        }
                    }
                } else {
                    this.setTimeText("0:00");
                }

                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * The current playlist goes into the manager's static slot before the SAVE request for
     * PLAYLIST_FILENAME starts; the PLAYLIST_SAVED answer needs no handling here.
     */
    private void savePlaylistToFile() {
        Intent savePlaylist = new Intent("com.mivorio.dev542436.app514676.Radio252339.PlaylistManager.action.SAVE", null, this, Radio252339_PlaylistManager.class);
        savePlaylist.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio252339_PlaylistManager.setPlaylist(this.playlist);
        this.startService(savePlaylist);
    }

    private boolean canWriteSettings() {
        // Below VERSION_CODES.M there is no runtime check for write-settings access, so it counts
        // as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    // Brings the playlist held by the audio service in line with a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds exactly this activity's playlist, no index matching is
                // needed. When the service holds a list that is not the same playlist as the new
                // one, the method returns and the service keeps its list.
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the service's current
                    // item. Otherwise that item is looked up in the new list, first as an item,
                    // then by URI. If it now sits at position 5, the new list's index becomes 5.
                    // An index of -1 or out of range leaves the new list's index as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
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
                // The new list takes the service's playback state before the service receives it.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    private boolean hasCachedFile(String path) {
        // Needs a bound cache service and a non-empty path. The path is resolved through
        // getCachePath and checked on disk.
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getCachePath(path)).exists();
    }

    // Receiver for receiving play status broadcasts
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist.
            if (!Radio252339.this.isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);

                // valueOf throws for a null or unknown state name, so every STATE_CHANGED
                // broadcast must carry a valid STATE extra.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Playing refreshes everything and stops blinking. Stopped resets the seek bar
                    // and time and clears the title unless it reads no_track. Paused shows play
                    // and blinks the time. Preparing shows the now-playing text and a zero
                    // position.
                    case Playing: {
                        Radio252339.this.refreshPlayerViews();
                        Radio252339.this.updatePlayPauseButtons(true);
                        Radio252339.this.stopBlinking();
                    }
                    break;
                    case Stopped:
                        if (Radio252339.this.seekBar == null) {
                            Radio252339.this.seekBar = (SeekBar) Radio252339.this.findViewById(R.id.seekbar);
                        }
                        if (Radio252339.this.seekBar != null) {
                            Radio252339.this.seekBar.setProgress(0);
                        }
                        Radio252339.this.setTimeText("0:00");

                        Radio252339.this.updatePlayPauseButtons(false);
                        Radio252339.this.stopBlinking();
                        if (Radio252339.this.statusText != null) {
                            if (!Radio252339.this.statusText.equals(Radio252339.this.getString(R.string.no_track))) {
                                Radio252339.this.setTrackTitle("");
                            }
                        }
                        break;
                    case Paused:
                        Radio252339.this.updatePlayPauseButtons(false);
                        Radio252339.this.startBlinking();
                        break;
                    case Preparing:
                        if (Radio252339.this.audioService != null) {
                            Radio252339.this.setTrackTitle(Radio252339.this.audioService.getNowPlayingText());
                        }
                        Radio252339.this.updatePlayPauseButtons(true);
                        Radio252339.this.stopBlinking();
                        if (Radio252339.this.seekBar != null) {
                            Radio252339.this.seekBar.setProgress(0);
                        }
                        Radio252339.this.setTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // After any state change the rows redraw to show the new state.
                RecyclerView.Adapter adapter = Radio252339.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio252339.this.seekBar != null) {
                    // A missing position counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    Radio252339.this.seekBar.setProgress(position);
                    Radio252339.this.setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    Radio252339.this.setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text that arrives while the
                // service is stopped is blanked, unless the title currently reads no_track, in
                // which case the text is shown.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = Radio252339.this.getString(R.string.no_track);
                } else if (Radio252339.this.audioService != null) {
                    if (Radio252339.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (Radio252339.this.statusText != null) {
                            if (!Radio252339.this.statusText.equals(Radio252339.this.getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }

                Radio252339.this.setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no update here
            } else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                // An error message replaces the title text; a broadcast without a message changes
                // nothing.
                if (message != null) {
                    Radio252339.this.setTrackTitle(message);
                }
            }
        }
    }

    // Receiver for ringtone service broadcasts
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to update
            }
        }
    }

    /**
     * Applies playlist manager results to the activity. A loaded or expanded playlist replaces the
     * current one, a failed load starts an expansion, and an expansion error ends the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.Radio252339.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to give the new list to the service is decided against the old playlist,
                // so this check must come before this.playlist is replaced.
                boolean updateAudioService = false;
                if (Radio252339.this.audioService != null) {
                    Playlist servicePlaylist = Radio252339.this.audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(Radio252339.this.playlist)) {
                        updateAudioService = true;
                    }
                }

                // The current repeat and shuffle modes are read before the swap and set on the
                // loaded list, so the user's choice survives a reload.
                Playlist.RepeatMode repeatMode = Radio252339.this.getPlaylistRepeatMode();
                Playlist.ShuffleMode mode = Radio252339.this.getPlaylistMode();

                Playlist loadedPlaylist = Radio252339_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    Radio252339.this.playlist = loadedPlaylist;
                    Radio252339.this.playlist.repeatMode = repeatMode;
                    Radio252339.this.playlist.shuffleMode = mode;

                    Radio252339.this.syncServicePlaylist(Radio252339.this.playlist);
                    Radio252339.this.refreshPlaylistView();
                    // A loaded list is saved straight back to PLAYLIST_FILENAME.
                    Radio252339.this.savePlaylistToFile();

                    if (updateAudioService) {
                        Radio252339.this.audioService.setPlaylist(Radio252339.this.playlist);
                        Radio252339.this.audioService.playerType = 3;
                    }
                    Radio252339.this.refreshPlayerViews();
                    if (Radio252339.this.audioService != null) {
                        if (Radio252339.this.isPlaylistPlaying()) {
                            if (Radio252339.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                                Radio252339.this.startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev542436.app514676.Radio252339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio252339.this.expandPlaylist();
            } else if ("com.mivorio.dev542436.app514676.Radio252339.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Mirrors the loaded case without the save, since the expansion request already
                // asked the manager to save.
                boolean updateAudioService = false;
                if (Radio252339.this.audioService != null) {
                    Playlist servicePlaylist = Radio252339.this.audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(Radio252339.this.playlist)) {
                        updateAudioService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Radio252339.this.getPlaylistRepeatMode();
                Playlist.ShuffleMode mode = Radio252339.this.getPlaylistMode();

                Playlist loadedPlaylist = Radio252339_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    Radio252339.this.playlist = loadedPlaylist;
                    Radio252339.this.playlist.repeatMode = repeatMode;
                    Radio252339.this.playlist.shuffleMode = mode;

                    Radio252339.this.syncServicePlaylist(Radio252339.this.playlist);
                    Radio252339.this.refreshPlaylistView();

                    if (updateAudioService) {
                        Radio252339.this.audioService.setPlaylist(Radio252339.this.playlist);
                        Radio252339.this.audioService.playerType = 3;
                    }
                }
                // The refresh animation stops even when no playlist came back.
                Radio252339.this.stopRefreshAnimation();
            } else if ("com.mivorio.dev542436.app514676.Radio252339.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev542436.app514676.Radio252339.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING is acted on.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Radio252339.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Null until cacheConnection connects. While it is null, downloads and deletes go through
     * intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Each tick flips the time text between VISIBLE and INVISIBLE; without the view, blinkState
     * does not change.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Radio252339.this.timeCurrentView != null) {
                if (Radio252339.this.blinkState) {
                    Radio252339.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Radio252339.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                Radio252339.this.blinkState = !Radio252339.this.blinkState;
            }
        }
    });

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private void stopBlinking() {
        // The timer is stopped only once the time view is known, and the view is then set VISIBLE
        // so blinking never ends with the text hidden.
        if (this.blinker != null && this.timeCurrentView != null) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void setTimeText(String message) {
        // Looked up on first use and kept.
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(message);
        }
    }

    private void setTrackTitle(String message) {
        // statusText is updated even when the title view is missing, so the text still reaches the
        // saved state.
        this.statusText = message;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(message);
        }
    }

    private void applyThemeColor(int themeColorDefault) {
        int toolbarTheme;
        // -1 means the colour comes from the toolbar theme: its text colour becomes themeColor. If
        // the theme attribute is absent, themeColor keeps its previous value. Any other value is
        // used as given.
        if (themeColorDefault == -1) {
            toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColorDefault = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.themeColor = themeColorDefault;
            }
        } else {
            this.themeColor = themeColorDefault;
        }

        // toolbarTextColor starts as themeColor. When a toolbar theme exists it takes that theme's
        // accent, with themeColor passed in as the fallback.
        this.toolbarTextColor = this.themeColor;
        toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.themeColor);
        }

        // Play, pause and stop are tinted with SRC_IN, which keeps each icon's shape and replaces
        // its colour. The title and time text take the same colour.
        ImageView playButton = (ImageView) this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.themeColor);
        }

        TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.themeColor);
        }

        ImageView stopButton = (ImageView) this.findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean hasTelephony() {
        // A device without a TelephonyManager counts as having telephony; one whose phone type is
        // PHONE_TYPE_NONE does not.
        boolean hasTelephony = false;
        TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = true;
            }
        } else {
            hasTelephony = true;
        }

        return hasTelephony;
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other type throws
     * IllegalArgumentException, so callers must pass only these three.
     */
    private String ringtoneTypeName(int type) {
        int titleId;
        switch (type) {
            case android.media.RingtoneManager.TYPE_RINGTONE:
                titleId = R.string.ringtone;
                break;
            case android.media.RingtoneManager.TYPE_NOTIFICATION:
                titleId = R.string.notification_sound;
                break;
            case android.media.RingtoneManager.TYPE_ALARM:
                titleId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return this.getString(titleId);
    }

    private static boolean isExternalStorageMounted() {
        // True only in the MEDIA_MOUNTED state; read-only or absent storage counts as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks run in order: mounted storage, a playlist, a valid position with an item, a
     * non-stream item, then telephony when the type is a ringtone. The first failure shows its own
     * toast. On success SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtoneForItem(int position, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream() == false) {
                        if (hasTelephony() || (type != android.media.RingtoneManager.TYPE_RINGTONE)) {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    // Reconciles the cache state of each playlist item with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services
         * through it on the worker thread.
         */
        Radio252339 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Returns whether any cache entry changed. With a service, each entry's cached flag is
            // matched to the file on disk, queued downloads start when auto-download is on, stale
            // playing states on other items become STOPPED, and the current item gets STREAMING,
            // PLAYING or PAUSED. Without a service only the disk check runs.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist, items are compared with AudioItem.empty() instead of
                    // the service's current item.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each pass, so cancel(true) from onStop ends
                    // it between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A cached entry loses its flag when its file is gone or caching
                                // is off. A DOWNLOADED entry becomes cached when its file exists
                                // and caching is on; otherwise it drops to NONE.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // When the current item is neither playing nor paused, its
                                    // state is left untouched.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(url, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the disk check runs; playback states are not
                    // touched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The boxed Boolean from doInBackground is unboxed. The rows redraw only after a run
            // that was not cancelled, changed something, and has a list view to update.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
