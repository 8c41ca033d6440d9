/*
 * Drives a radio playlist screen: it lists the tracks, binds to AudioService for playback and
 * mirrors that service's state in play, pause and stop buttons, a title line and an elapsed-time
 * view. The playlist is either built directly from resource arrays or, for expandable lists,
 * loaded and expanded by the Radio252415_PlaylistManager service, which hands the result back
 * through a static shared playlist plus a local broadcast that PlaylistManagerReceiver handles.
 * Playback commands go to the service as intents, and its state, position and now-playing text
 * come back as AudioServiceReceiver broadcasts. The binding and receivers are set up in onStart
 * and torn down in onStop, while track-info lookups, ringtone setting and permission requests keep
 * their in-flight state in fields so they survive callbacks and recreation.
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

/**
 * Implements the click listener for the control buttons and the adapter's row-click and
 * context-menu callbacks, so the adapter reports row positions straight back into this activity,
 * which uses them as playlist indexes.
 */
public class Radio252415 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids of the two managed dialogs built in onCreateDialog and filled in onPrepareDialog: the
     * track-info dialog that shows results, and the progress dialog shown while they are being
     * fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Keys in the activity's own preferences file written by saveListState; only the list index is
     * read back, by restoreListPosition.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    
    /**
     * These three codes serve both as the kind of sound to set and as runtime-permission request
     * codes, so onRequestPermissionsResult can tell which RingtoneManager type to apply once
     * storage access is granted. The write-settings screen uses 50, kept apart from them, as its
     * activity-result code.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
    
    private static boolean initialFlag = true;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    
    /**
     * Last swatch colour received in onToolbarSwatchReady, painted behind the music controls.
     */
    private int toolbarSwatchColor;
    /**
     * -1 means not resolved yet; onCreate replaces it with the app's accent colour, which is then
     * passed along when the app name is fetched for share text.
     */
    int accentColor = -1;
    
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    
    private PlaylistCacheSyncTask cacheSyncTask;
    
    /**
     * Request kind and playlist index of a ringtone request waiting on a permission; -1 in either
     * means nothing is pending. The paths that complete or abandon a request reset both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneIndex = -1;

    /**
     * Overwritten in onStart from the player-type preference.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    
    /**
     * Created on first use in showToast and reused so consecutive messages replace each other.
     */
    private Toast toast = null;         // reuse the Toast message
    
    /**
     * Default text and tint colours for the controls, in ARGB, until applyToolbarTheme resolves
     * colours from the theme or the toolbar swatch.
     */
    private int textColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    /**
     * serviceBound becomes true once onServiceConnected runs; serviceStarting marks a bind already
     * requested, so onStart and playTrack don't issue a second bind while the connection is still
     * pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioService audioService;
    
    /**
     * Set only by cacheConnection; the context-menu download actions fall back to starting the
     * cache service by intent whenever audioCacheService is null.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * Feature switches that decide which context-menu entries onCreateItemContextMenu adds and
     * whether onContextItemSelected acts on them; shareMenuEnabled separately decides whether the
     * toolbar share action stays.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    
    /**
     * Visibility the blink runnable will apply next to the elapsed-time view; it flips after each
     * run.
     */
    private boolean blinkVisible = false;
    
    /**
     * Created while the activity is built on the UI thread, so every runnable posted to it runs on
     * that thread and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    
    private TextView titleView;
    private TextView timeCurrentView;
    private SeekBar progressBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    
    /**
     * Rotation of the default display as recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    
    /**
     * Playlist index from the launching intent to play once both the playlist and the service
     * exist; refreshList or onServiceConnected consumes it and puts it back to -1.
     */
    private int autoPlayTrack = -1; // track pending to be played automatically

    /**
     * Set up in onCreate from the layout; many handlers dereference it without a null check, so
     * they depend on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * Loaded playlist shown by the list; it may be replaced by the service's own instance on
     * connect or by a new one from the playlist manager.
     */
    private Playlist playlist;
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    /**
     * playlistExpandable marks a list that comes from the playlist manager; needRefreshAction
     * keeps the refresh toolbar item; configChangePending is true while a configuration change
     * retains the instance; startProgressWhenReady remembers a spinner requested before the menu
     * existed; autoPlayPending asks for track 0 once everything is ready.
     */
    private boolean configChangePending;
    private boolean startProgressWhenReady;
    private boolean autoPlayPending;
    /**
     * Set in onCreateOptionsMenu only when the refresh action is kept, null otherwise;
     * showRefreshAction and hideRefreshAction check it before touching the menu.
     */
    private MenuItem refreshMenuItem;
    
    /**
     * Last text put in the title line, saved across recreation and compared against the no-track
     * string by the broadcast handlers.
     */
    private String statusText;
    private TrackInfoLoader cacheLoader;
    
    // Used by AsyncTask for showing track info
    AudioItem pendingTrack;
    /**
     * Lookup task that is fetching info for pendingTrack. Both are cleared when the result is
     * shown or the progress dialog is cancelled, and pendingTrack is saved in the bundle so the
     * lookup can restart after recreation.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose stats lookup failed with one of the remembered error
     * codes; isNewBadHtml compares against it so that stream is not queried again. Volatile, so a
     * write made on one thread is visible on the others.
     */
    volatile String lastBadHtml;
    
    // Used by the AlertDialog for viewing track info
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum;
    /**
     * Values the track-info dialog is filled from in onPrepareDialog; a null or empty value hides
     * that section of the dialog.
     */
    String trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * True while the track-info dialog is meant to be visible; its OK button and cancel clear it,
     * and it is saved with the instance state.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the dialog's description, saved in onSaveInstanceState and reapplied when
     * the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * View inflated for the track-info dialog, kept so onPrepareDialog and onSaveInstanceState can
     * reach its children.
     */
    private View trackInfoView;
    
    /**
     * Binding to AudioService: on connect it records the service, reconciles the activity's
     * playlist with the service's and runs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service instance; audioService is still
            // null-checked below before it is used.
            ServiceBinder b = (ServiceBinder)service;
            audioService = (AudioService) b.serviceRef.get();
            
            serviceBound = true;
            // Refreshes title, time and buttons first; syncPlaybackState does nothing unless the
            // service is already on this activity's playlist.
            syncPlaybackState();
            // A paused track is shown by blinking the elapsed time, so a screen that binds to a
            // paused player starts blinking at once.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState playerState = audioService.getState();
                switch(playerState) {
                    case Paused:
                        startBlinking();
                        break;
                    default:
                        break;
                }
            }
            // Reconciles playlists: a non-empty service playlist that is the same list is adopted
            // as the activity's instance, so both share one current index and state; an empty or
            // missing service playlist is replaced by the activity's. A different non-empty
            // service playlist is left in place.
            if (playlist != null && audioService != null) {
                Playlist sp = audioService.getPlaylist();
                if (sp != null && sp.size() != 0) {
                    if (playlist.isSamePlaylist(sp)) {
                        playlist = sp;
                        // Sets the service's player type to 3, the value every hand-over in this
                        // activity uses, and turns auto-play off so adopting the playlist doesn't
                        // start playback by itself.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        RecyclerView rv = recyclerView;
                        PlaylistAdapter adapter = (PlaylistAdapter) rv.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(sp);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // The explicit track from the launching intent wins over the generic pending
                // auto-play of track 0; both are cleared so each request plays once.
                if (autoPlayTrack >= 0) {
                    Radio252415.this.playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    Radio252415.this.playTrack(0); 
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    /**
     * Binding to the cache service: on connect it records the service, preloads one cache data
     * file and then switches to the file named for this activity, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder b = (ServiceBinder)service;
            audioCacheService = (AudioCacheService) b.serviceRef.get();
            
            cacheServiceBound = true;

            audioCacheService.preload("audio_cache.dat");
            audioCacheService.switchTo("Radio252415_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };
    
    /**
     * BlinkTimer runs this toggle repeatedly while a track is paused; each run flips the time view
     * between visible and invisible, and does nothing before the view has been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }           
    });
    
    /**
     * Polls the service position while it plays: writes the value to the seek bar when one exists
     * and to the time text either way, then reposts itself one second later on whichever view it
     * used. Rescheduling stops as soon as isPlaying returns false, and nothing happens without a
     * service.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none; the bar then gets -1 and the
                    // text reads 0:00.
                    if (pos != -1) {
                        progressBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        progressBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    // Only a playing service keeps the poll alive; paused and stopped states let
                    // the chain end here until syncPlaybackState restarts it.
                    boolean update = audioService.isPlaying();
                    if (update)
                        progressBar.postDelayed(this, 1000);
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    boolean update = audioService.isPlaying();
                    if (update) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }           
    };

    /**
     * Builds share text for an item: its title with artist, album and year in parentheses when any
     * exist, followed by the uri for remote items, or just the uri when there is no title. For
     * example title Song, artist Band and year 1999 give Song (Band, 1999). The result is always
     * passed through the listening_to format string, even when the text stays empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Artist, when present, leads and album and year follow after commas; without an
                // artist the album leads, e.g. Song (Live, 1999); a year alone gives Song (1999).
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (!hasAlbum) {
                        if (hasYear)
                            details = details + year;
                    } else {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // Remote items get their uri after a space, e.g. Song (Band) followed by the
                // stream uri; local items use the title alone.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // No title: fall back to the uri, leaving the text empty when that is empty too.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request as pending, then acts straight away when storage write permission is
     * held, or asks for it and lets onRequestPermissionsResult finish the job with the stored
     * index. When the platform wants a rationale, a dialog explains first; its OK requests the
     * permission with pendingRequestCode, while Cancel, back or a touch outside drops the pending
     * request.
     */
    private void setAsTypeWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingRingtoneIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // The negative button shares this listener, so a Cancel press lands in
                        // default and clears the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio252415.this,
                                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        pendingRequestCode = -1;
                        pendingRingtoneIndex = -1;
                    }
                });
                return;
            }
            // The request code doubles as the sound kind, so the permission result handler knows
            // which type to set.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            return;
        }
        // Permission already held: map the request kind onto its RingtoneManager type; unknown
        // kinds do nothing, and the pending pair is cleared either way.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                setAsRingtoneType(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                setAsRingtoneType(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM_SOUND:
                setAsRingtoneType(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds; the outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252415.PlaylistManager.action.LOAD", null,
                this, Radio252415_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252415_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Finishes a live-stream info lookup: clears the in-flight task, then on the UI thread swaps
     * the progress dialog for the track-info dialog filled from the stats. It is called from the
     * stats task's callbacks and directly for a stream that is not queried, hence the post.
     */
    private void showTrackInfo(final AudioItem item, final StreamStats stats) {
        infoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's playlist, which may
     * be separate objects, stores it under PLAYLIST_MODE in the audio preferences and toasts the
     * message when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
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
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the stored mode is already on disk when the
                // toast appears.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode for repeat mode, except the service is updated through its
     * own setter rather than through its playlist, and the value is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills the dialog fields for a live stream: with real stats the title gains the current song
     * after a blank line, and the shoutcast section lists status, listeners, peak, maximum and
     * bitrate, one per line. Artist, album and year are cleared in every case, since stream stats
     * carry none.
     */
    private void setTrackInfo(AudioItem item, StreamStats stats) {
        String shoutcastText;
        // StreamStats.empty() is compared by identity, so only that sentinel object counts as
        // having no stats.
        if (stats != null && stats != StreamStats.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = stats.getSongTitle().length() > 0
                    ? item.title + separator + separator + stats.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(stats.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(stats.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(stats.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(stats.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Builds a two-button dialog in which OK and Cancel share one click listener that tells them
     * apart by its which argument; cancelListener covers back presses and touches outside.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause instead of play only when playback is running and it is this activity's
     * playlist; otherwise play is visible and pause gone. The buttons are looked up lazily because
     * the controls are inflated from a ViewStub.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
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
     * True for a non-null uri that differs from the last stream remembered as failing; a null uri
     * counts as not new.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Used when the app may not write system settings: stores the pending request and offers to
     * open the system screen for this package. onActivityResult picks it up on return under code
     * 50 and re-runs setAsTypeWithPermission, which may then ask for storage access too.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingRingtoneIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                    } break;
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                pendingRequestCode = -1;
                pendingRingtoneIndex = -1;
            }
        });
    }

    // Hands the loaded playlist to the service, keeping the service's current track and player state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist sp = audioService.getPlaylist();
            if (sp != null) {
                Playlist.prepare();
                // When the service holds a different object from the activity's playlist, works
                // out which track it is on in the new copy; if the new copy is a different list
                // altogether the service is left untouched.
                if (!sp.equals(playlist)) {
                    if (!sp.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // check if just the track has changed
                    int tpos = sp.getCurrentIndex();
                    // The service's index is trusted only if the item there still matches what it
                    // is playing; otherwise the track is searched for by item, then by uri, since
                    // a reload can move it. E.g. a track that moved from 3 to 5 is found at 5; if
                    // neither search finds it, tpos stays -1 and the new playlist's index is left
                    // alone.
                    if (tpos == -1 || !AudioItem.areSame(sp.getItem(tpos), audioService.getCurrentItem())) {
                        // The track may have been moved so try to find the position of the
                        // track in the updated playlist.
                        AudioItem oai = audioService.getCurrentItem();
                        if (oai != null) {
                            tpos = newPlaylist.indexOf(oai);
                            if (tpos == -1)
                                tpos = newPlaylist.indexOfUri(oai.uri);
                        } else {
                            tpos = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(tpos))
                        newPlaylist.setCurrentIndex(tpos);
                }
                // The new playlist inherits the live player state, so the list keeps showing
                // playing or paused after the reload.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist at all, in which case the new one is
            // simply handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty messages; otherwise reuses one Toast so quick successive messages
     * replace each other instead of queueing.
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
     * Recolours the controls: -1 asks for the text colour of the toolbar theme, any other value is
     * used as given. Play, pause, stop and both text views get textColor, and tintColor is derived
     * from the theme's accent against that text colour. If the theme attribute is missing and -1
     * is passed, the previous textColor stays.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                textColor = color;
            }
        } else {
            textColor = color;
        }
        tintColor = textColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), textColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(textColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order and each failure ends with a long toast: storage mounted, a playlist, a
     * valid item, not a live stream, and for ringtones a phone radio. When all pass,
     * SetRingtoneService receives the item, the playlist folder and the type, and reports back
     * through its own broadcasts.
     */
    private void setAsRingtoneType(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone; notification and alarm sounds go ahead
                    // on devices without one.
                    if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the time view up lazily; the text is dropped while the controls are missing.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor, then, when the adapter has an item there and the service is
     * connected, hands the playlist over and sends the play intent with the index. Nothing is sent
     * while audioService is null, although the cursor has already moved.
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
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", index);
            startService(intent);
            // Forgets the cached title view so the next syncPlaybackState reloads the now-playing
            // text for the new track.
            titleView = null;
            // The service is started either way; a bind is added only when no connection exists,
            // and onServiceConnected then syncs the controls.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackState();
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so it can be saved and
     * restored across recreation.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private static Playlist.RepeatMode playlistRepeatOff() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps a RingtoneManager type onto its display name for the toasts; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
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
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resId);
    }

    /**
     * Lower-cases the fixed prefix and appends _event, giving radio_event.
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it. The
     * template is published through the static shared playlist before the service starts so the
     * service can read it; the result returns as a PLAYLIST_EXPANDED broadcast, and the refresh
     * spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252415.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio252415_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Radio252415/radio_playlist_61";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = currentPlaylistMode();
        // Repeat is reset to OFF in the template; the receivers copy the old repeat mode back onto
        // the result.
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        Radio252415_PlaylistManager.setSharedPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio252415_track_files);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio252415_track_titles);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio252415_track_descriptions);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio252415_track_types);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252415_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Binds the current playlist to the list, restores the saved scroll position and then runs a
     * pending auto-play. A requested track plays only when the service is stopped, or paused on
     * some other playlist; paused on this same playlist leaves it paused. Without a connected
     * service the request stays pending for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio252415));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !isCurrent), since && binds tighter than
                // ||.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when the play was skipped, so a launch request is tried once.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file for audio settings, separate from the per-activity file
     * getPreferences returns for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Prefers the activity's playlist, then the service, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode currentPlaylistMode() {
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
     * Scrolls to the first fully visible row saved by saveListState, or to the top when nothing
     * was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when the layout manager reports -1 because no row is
     * fully visible, plus the playlist's player state and current index. Nothing is saved until
     * the layout manager exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, position);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Leaves the time view visible after stopping, since the blink may have ended on its hidden
     * phase.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False whenever the service or the playlist is missing; otherwise isSamePlaylist decides.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime check for writing system settings, so the
     * answer is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares the storage state with the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as a progress indicator; if onCreateOptionsMenu has
     * not run yet the request is remembered and replayed there.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the remembered request even when the menu item is missing, so a later menu build
     * doesn't start the spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Brings title, elapsed time and buttons in line with the service, but only when it plays this
     * playlist. The title is refreshed only while the cached title view is null, which playTrack
     * and onStop arrange. While playing, the progress poll is restarted after removing any queued
     * copy, so repeated calls don't stack copies on this view.
     */
    private void syncPlaybackState() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the current playlist through the static slot before starting the save, so the
     * service writes this instance to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252415.PlaylistManager.action.SAVE", null,
                this, Radio252415_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252415_playlist.json");
        Radio252415_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }
    
    @Override
    public void onClick(View v) {
        int id;
        
        if (v == null)
            return;
        
        id = v.getId();
        
        // Play hands over this playlist and starts at its current index, or 0 without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                String action = audioService.getPlayAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                int track = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", track);
                intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                startService(intent);
                
                String eventName = analyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                String action = audioService.getPauseAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                String action = audioService.getStopAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                String action = audioService.getPreviousAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                String action = audioService.getNextAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a missing
            // mode treated as OFF.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : playlistRepeatOff();
            switch (repeatMode) {
                case OFF :
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK :
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS :
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Context-menu actions: the item id is the playlist position the menu was built for, and the
     * group id picks the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1)
            return super.onContextItemSelected(item);
        
        boolean handled = true;
        boolean logEvent = false;
        int groupId = item.getGroupId();
        
        // Opening the progress dialog is what starts the lookup: onPrepareDialog reads
        // pendingTrack and launches the right task.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem ai = playlist.getItem(id);
                if (ai != null) {
                    pendingTrack = ai;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return handled;
        }
        Intent intent = null;
        switch(groupId) {
            // The three sound groups go through the write-settings check first; with that
            // permission the storage check in setAsTypeWithPermission follows.
            case 1 : // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsTypeWithPermission(REQUEST_SET_RINGTONE, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, id);
                    }
                }
                break;
            case 2 : // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsTypeWithPermission(REQUEST_SET_NOTIFICATION_SOUND, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, id);
                    }
                }
                break;
            case 3 : // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsTypeWithPermission(REQUEST_SET_ALARM_SOUND, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, id);
                    }
                }
                break;
            // Share builds its text from the selected item and falls back to the app name when it
            // comes out empty.
            case 4 : // share
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(id);
                        if (ai != null) {
                            String text = buildNowPlayingText(ai);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            int resourceId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, resourceId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        int resourceId = R.string.error_no_playlist;
                        Toast.makeText(this, resourceId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            // Download and play: a PLAY intent for the service is wrapped in a PendingIntent that
            // the cache service fires once the download finishes. Each PendingIntent gets a fresh
            // code from RequestCodes.next(), because one with the same code and an equal intent
            // (extras aside) would be reused with its old extras.
            case 11 : { // download/play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        // Local copy shadows the field, so the checks below see one fixed
                        // reference.
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        // Ask the service to play the selected track when downloaded
                        intent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", id);
                        intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                        
                        if (playlist != null) {
                            // Tell service which playlist the track is in
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", playlist.id);
                        }
                        
                        String prefix = Radio252415_PlaylistManager.getPrefix();
                        intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                        
                        if (title != null && !title.isEmpty())
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);
                        
                        // Add an intent to recreate the playlist if necessary
                        Intent loadIntent = Radio252415_PlaylistManager.createLoadIntent(this, "Radio252415_playlist.json");
                        int rc = RequestCodes.next();
                        PendingIntent pi = PendingIntent.getService(this, rc, loadIntent, 0);
                        intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT", pi);
                        
                        int flags = 0;
                        pi = PendingIntent.getService(this, requestCode, intent, flags);
                        if (pi != null) {
                            // A bound cache service takes the request directly; otherwise the
                            // cache service is started with the same data as extras and AUTOPLAY
                            // set.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pi);
                            } else {
                                intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", pi);
                                startService(intent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } break;
            // Plain download with AUTOPLAY false; live streams and items that aren't downloadable
            // are ignored.
            case 12 : // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13 : // stop download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both play entries start the selected track.
            case 14 : // play
            case 15 : // play song
                playTrack(id);
                logEvent = true;
                break;
            // Pause and stop act only when the selected row is the service's current track on this
            // same playlist.
            case 16 : // pause
                if (audioService != null && playlist != null) {
                    Playlist playerPlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(playerPlaylist) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        String action = audioService.getPauseAction();
                        intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17 : // stop playback
                if (audioService != null && playlist != null) {
                    Playlist playerPlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(playerPlaylist) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        String action = audioService.getStopAction();
                        intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Delete stops playback first if the row is the one playing, records a size of 0 for
            // its uri in the cache service when one is bound, and redraws the list. With no cache
            // service and a row that isn't playing, nothing changes.
            case 18 : { // delete
                boolean updateList = false;
                if (audioService != null && playlist != null) {
                    Playlist playerPlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(playerPlaylist) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setSize(playlist.getUri(id), 0);
                        updateList = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getUri(id), 0);
                        updateList = true;
                    }
                    if (updateList) {
                        RecyclerView rview = recyclerView;
                        RecyclerView.Adapter adapter = rview.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            } break;
            // Clearing the cache entry goes through the bound service or, without one, a DELETE
            // intent to the cache service.
            case 19 : // clear cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.delete(audioItem.uri);
                        }
                    }
                }
                break;
            default: return super.onContextItemSelected(item);
        }
        if (logEvent) {
            String eventName = analyticsEventName();
            String activityTitle = getActivityTitleForAnalytics();
        }
        return handled;
    }

    /**
     * Builds the controls and list, restores dialog and title state from the bundle, then starts
     * getting the playlist: directly from resources, or through the playlist manager for
     * expandable lists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252415_activity_title);
        
        // The control bar is a ViewStub inflated with radio_controls; NO_ID leaves the inflated
        // root with the id from its own layout, and a failed inflate hides the stub.
        ViewStub radioControls = (ViewStub)findViewById(R.id.music_controls);
        if (radioControls != null) {
            radioControls.setLayoutResource(R.layout.radio_controls);
            radioControls.setInflatedId(View.NO_ID);
            View v = radioControls.inflate();
            if (v == null) {
                radioControls.setVisibility(View.GONE);
            }
        }
        
        // Buttons are looked up only after the stub is inflated, since they live inside it.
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

        // The RecyclerView is expected in the layout; it is dereferenced straight away.
        RecyclerView rview = recyclerView = (RecyclerView) findViewById(R.id.recycler);
        rview.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        rview.setLayoutManager(layoutManager);
        
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }
        
        boolean gettingTrackInfo = false;
        
        // Restores what onSaveInstanceState wrote; the keys must match exactly, including
        // LastBad7Html.
        if (savedInstanceState != null) {
            Bundle b = savedInstanceState;
            showingTrackInfo = b.getBoolean("ShowingTrackInfo");
            lastBadHtml = b.getString("LastBad7Html");
            pendingTrack = b.getParcelable("GettingTrackInfo");
            // A saved pendingTrack means a lookup was running; the restored progress dialog's
            // onPrepareDialog restarts it from this field.
            gettingTrackInfo = pendingTrack != null;
            trackInfoTitle = b.getString("TrackInfoTitle");
            trackInfoAlbum = b.getString("TrackInfoAlbum");
            trackInfoArtist = b.getString("TrackInfoArtist");
            trackInfoYear = b.getString("TrackInfoYear");
            trackInfoShoutcast = b.getString("TrackInfoShoutcast");
            trackInfoDescription = b.getString("TrackInfoDescription");
            trackInfoScrollY = b.getInt("TrackInfoScrollY", 0);
            statusText = b.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = b.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = b.getBoolean("NeedRefreshAction");
            playlistExpandable = b.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        // Auto-play is read only on a fresh launch, so recreation doesn't repeat it.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        
        // While the manager is already loading, the playlist will arrive by broadcast, so no new
        // load is started here.
        if (!Radio252415_PlaylistManager.isLoading(this)) {
            int fileResId = R.array.Radio252415_track_files;
            int typesResId = R.array.Radio252415_track_types;
            playlistExpandable = Playlist.isExpandable(this, typesResId, fileResId);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean useAge = !showingTrackInfo && !gettingTrackInfo;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; 0 is passed instead while a
                // track-info dialog is being restored.
                long maxAge = useAge ? 24 * 60 * 60 * 1000 : 0;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays and
                // shown at once.
                Context context = this;
                String dirName = "Radio252415/radio_playlist_61";
                int typesArrayResId = R.array.Radio252415_track_types;
                int filesArrayResId = R.array.Radio252415_track_files;
                int titlesArrayResId = R.array.Radio252415_track_titles;
                int descsArrayResId = R.array.Radio252415_track_descriptions;
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(context);
                playlistExpander.name = dirName;
                playlistExpander = playlistExpander.fromResources(context, filesArrayResId, titlesArrayResId, descsArrayResId, typesArrayResId);
                playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistExpander.shuffleMode = currentPlaylistMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.ownerClassName = getClass().getName();

                playlist = playlistExpander.build();
                refreshList();
            }   
        } else {
            // On a fresh start the expandable flags are worked out again; after recreation the
            // bundle values stand.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this, R.array.Radio252415_track_types, 
                        R.array.Radio252415_track_files);
                playlistExpandable = needRefreshAction;
            }
            boolean isExpanding = Radio252415_PlaylistManager.isExpanding(this);
            if (isExpanding) {
                showRefreshAction();
            }
        }
    
        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        View adView = findViewById(R.id.contentAdLayout);
        LinearLayout layout = (LinearLayout) adView;
        AdManager.loadContentAd(this, layout);
        
        Display disp = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        
        if (disp != null) {
            displayRotation = disp.getRotation();
        }

        // -1 makes applyToolbarTheme take the toolbar theme's text colour.
        applyToolbarTheme(-1); // default
        
    }

    /**
     * Row taps play that row; negative positions are ignored.
     */
    @Override
    public void onItemClick(int track) {
        if (track < 0)
            return;
        
        playTrack(track);
        
        String eventName = analyticsEventName();
        String activityTitle = getActivityTitleForAnalytics();
        
    }

    /**
     * Builds a row's context menu: a track-info entry when the item exists, plus whichever sound
     * and share entries are enabled. Each entry uses the row position as its id so
     * onContextItemSelected can find the track; the ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null)
            return;
        
        if (!playlist.isValidIndex(position))
            return; // No selection
        
        int groupId;
        
        AudioItem ai = playlist.getItem(position);
        if (ai != null) {
            menu.setHeaderTitle(ai.title);
            groupId = 6;
            menu.add(groupId, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        
        if (ringtoneEnabled && hasPhoneRadio()) {
            groupId = 1;
            menu.add(groupId, position, 0, R.string.audio_context_menu_ringtone);
        }
        
        if (notificationEnabled) {
            groupId = 2;
            menu.add(groupId, position, 0, R.string.audio_context_menu_notification_sound);
        }
        
        if (alarmEnabled) {
            groupId = 3;
            menu.add(groupId, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        
        if (shareEnabled) {
            groupId = 4;
            menu.add(groupId, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252415_activity_title);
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

    /**
     * The write-settings screen gives no meaningful result code, so the permission is checked
     * again instead; on success the stored request resumes, otherwise it is dropped. Other codes
     * go straight to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            // No resultCode set for this request
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
                if (pendingRequestCode != -1 && pendingRingtoneIndex != -1) {
                    setAsTypeWithPermission(pendingRequestCode, pendingRingtoneIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneIndex = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Creates each managed dialog once per id; its contents are set in onPrepareDialog every time
     * it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch(id) {
            case DIALOG_TRACK_INFO : {
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this);
                b.setTitle(R.string.track_info_dialog_title);
                b.setView(trackInfoView);
                b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        showingTrackInfo = false;
                    }
                });
                b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        showingTrackInfo = false;
                    }
                });
                result = b.create();
            } break;
            // Cancelling the progress dialog cancels a running lookup and removes the dialog, so
            // the next request builds a fresh one.
            case DIALOG_GETTING_TRACK_INFO : {
                result = new ProgressDialog(this);
                ((ProgressDialog) result).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) result).setIndeterminate(true);
                ((ProgressDialog) result).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            } break;
            default : result = super.onCreateDialog(id); break;
        }
        return result;
    }

    /**
     * Share is pinned to the toolbar or removed; the refresh item stays only when
     * needRefreshAction is set, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        result = super.onCreateOptionsMenu(inflater, menu, false);
        
        return result;
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        View adView = findViewById(R.id.contentAdLayout);
        LinearLayout layout = (LinearLayout) adView;
        AdManager.loadContentAd(this, layout);
    }
    
    /**
     * Cancels a running info lookup and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Toolbar actions; the repeat items do nothing without a playlist, while the shuffle items
     * apply regardless.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        int id = item.getItemId();

        switch(id) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            } break;
            // Refresh saves the list position, then re-expands the playlist from resources through
            // the manager.
            case R.id.refresh : {
                saveListState();
                expandPlaylist();
                String eventName = analyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                handled = true;
            } break;
            case R.id.repeat_mode_off : {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode;
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
            } break;
            case R.id.repeat_mode_single : {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode;
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
            } break;
            case R.id.repeat_mode_all : {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode;
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
            } break;
            case R.id.shuffle_mode_off : {
                Playlist.ShuffleMode shuffleMode;
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
            } break;
            case R.id.shuffle_mode_on : {
                Playlist.ShuffleMode shuffleMode;
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
            } break;
            // Share text comes from the service's now-playing text when it has a track, skipping
            // the no-track placeholder and appending the uri for remote items; otherwise from the
            // playlist's current item; otherwise from the app name.
            case R.id.share : {
                String nowPlayingText = "";
                String trackTitle;
                if (audioService != null && audioService.hasCurrentTrack()) {
                    trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem ai;
                    ai = audioService.getCurrentItem();
                    if (ai != null && ai.isRemote()) {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += ai.uri;
                    }
                } else {
                    // Get now playing from playlist.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
            } break;
            case R.id.stop : {
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            } break;
        }

        // Unhandled ids, and repeat items pressed without a playlist, fall through to the base
        // class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        
        // Saves the list position each time the screen leaves the foreground.
        saveListState();
        
        // Reset here; onRetainCustomNonConfigurationInstance sets it when a configuration change
        // keeps the instance.
        configChangePending = false;
    }
    
    /**
     * Refreshes dialog contents before each show: track info from the trackInfo fields, and for
     * the progress dialog it starts the lookup for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);
        
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Nothing to fill when the dialog is shown without data or before its view exists.
                if (!showingTrackInfo || trackInfoView == null)
                    break;
                TextView t;
                View h, l;
                
                // Each section has a heading, a divider line and a text; all three are shown
                // together when there is text and hidden together when there is none.
                t = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (t != null) {
                    String text = trackInfoTitle;
                    if (text == null || text.length() == 0)
                        text = getString(R.string.track_has_no_title);
                    t.setText(text);
                }
                h = trackInfoView.findViewById(R.id.artist_heading);
                l = trackInfoView.findViewById(R.id.artist_line);
                t = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (h != null)
                        h.setVisibility(View.VISIBLE);
                    if (l != null)
                        l.setVisibility(View.VISIBLE);
                    if (t != null) {
                        t.setText(trackInfoArtist);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (h != null)
                        h.setVisibility(View.GONE);
                    if (l != null)
                        l.setVisibility(View.GONE);
                    if (t != null)
                        t.setVisibility(View.GONE);
                }
                
                h = trackInfoView.findViewById(R.id.album_heading);
                l = trackInfoView.findViewById(R.id.album_line);
                t = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (h != null)
                        h.setVisibility(View.VISIBLE);
                    if (l != null)
                        l.setVisibility(View.VISIBLE);
                    if (t != null) {
                        t.setText(trackInfoAlbum);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (h != null)
                        h.setVisibility(View.GONE);
                    if (l != null)
                        l.setVisibility(View.GONE);
                    if (t != null)
                        t.setVisibility(View.GONE);
                }
                
                h = trackInfoView.findViewById(R.id.year_heading);
                l = trackInfoView.findViewById(R.id.year_line);
                t = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (h != null)
                        h.setVisibility(View.VISIBLE);
                    if (l != null)
                        l.setVisibility(View.VISIBLE);
                    if (t != null) {
                        t.setText(trackInfoYear);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (h != null)
                        h.setVisibility(View.GONE);
                    if (l != null)
                        l.setVisibility(View.GONE);
                    if (t != null)
                        t.setVisibility(View.GONE);
                }
                
                h = trackInfoView.findViewById(R.id.shoutcast_heading);
                l = trackInfoView.findViewById(R.id.shoutcast_line);
                t = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (h != null)
                        h.setVisibility(View.VISIBLE);
                    if (l != null)
                        l.setVisibility(View.VISIBLE);
                    if (t != null) {
                        t.setText(trackInfoShoutcast);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (h != null)
                        h.setVisibility(View.GONE);
                    if (l != null)
                        l.setVisibility(View.GONE);
                    if (t != null)
                        t.setVisibility(View.GONE);
                }
                
                h = trackInfoView.findViewById(R.id.description_heading);
                l = trackInfoView.findViewById(R.id.description_line);
                t = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (h != null)
                        h.setVisibility(View.VISIBLE);
                    if (l != null)
                        l.setVisibility(View.VISIBLE);
                    if (t != null) {
                        t.setText(trackInfoDescription);
                        t.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, once the new description's
                        // height is known.
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (h != null)
                        h.setVisibility(View.GONE);
                    if (l != null)
                        l.setVisibility(View.GONE);
                    if (t != null)
                        t.setVisibility(View.GONE);
                }
            } break;
            case DIALOG_GETTING_TRACK_INFO : {
                final AudioItem ai = pendingTrack;
                // Without a pending track the progress dialog is removed in a posted runnable
                // rather than during prepare.
                if (ai == null) {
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
                
                // Live streams query their stats page unless this uri is the one remembered as
                // failing, in which case info is shown at once with empty stats.
                if (ai.type.isLiveStream()) {
                    if (isNewBadHtml(ai.uri)) {
                        pendingTrack = ai;
                        
                        StreamInfoTask2 statsTask;
                        statsTask = new StreamInfoTask2(new StreamInfoTask2.DownloadListener2() {
                            @Override
                            public void onStreamStats(StreamStats stats) {
                                showTrackInfo(ai, stats);
                            }

                            @Override
                            public void onError(String uri, int code) {
                                // remember a stream without a stats page so it isn't queried again
                                if (code == -1 || code == -3)
                                    lastBadHtml = ai.uri;
                                showTrackInfo(ai, StreamStats.empty());
                            }
                        });
                        infoTask = statsTask;
                        statsTask.execute(new String[] { ai.uri });
                        // Returns with the progress dialog up; showTrackInfo replaces it when the
                        // task reports back.
                        return;
                    }
                    showTrackInfo(ai, StreamStats.empty());
                } else {
                    pendingTrack = ai;
                    // Shared by the asset and stream lookups; missing info falls back to the
                    // item's title and empty details.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            final String title = info != null ? info.title : ai.title;
                            final String album = info != null ? info.album : "";
                            final String artist = info != null ? info.artist : "";
                            final String year = info != null ? info.year : "";
                            infoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() { // called from a secondary thread and needs to update the UI
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = ai.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    
                    // Asset tracks are read from the app's assets under the playlist folder, e.g.
                    // folder dir and uri a.mp3 become dir/a.mp3.
                    if (ai.isAsset()) {
                        AssetInfoTask assetTask;
                        assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;

                        try {
                            String toFile = ai.uri;
                            String assetsDir = playlist != null ? playlist.folder : null;
                            if (assetsDir != null && !"".equals(assetsDir))
                                toFile = assetsDir + "/" + toFile;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(toFile) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrack = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        setTrackInfo(ai, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        } 
                        return;
                    } else {
                        // Other tracks are probed through their uri.
                        StreamInfoTask streamTask;
                        streamTask = new StreamInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(new String[] { ai.uri });
                    }
                }

            } break;
            default : break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Resumes the stored request when the first result is a grant; empty result arrays mean the
     * request was cancelled. The pending pair is cleared afterwards for every request code,
     * including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case REQUEST_SET_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case REQUEST_SET_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingRingtoneIndex = -1;
    }

    /**
     * On return, an expandable list is refreshed according to the manager's last status:
     * re-expanded if it had expanded, reloaded with a one-day max age if it had saved.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        if (playlistExpandable) {
        
            AdManager.refresh();
            PlaylistStatus status = Radio252415_PlaylistManager.getStatus(this);
            
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
            
        }
        
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // use the Activity bundle instead
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChangePending = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Saves dialog and title state under the keys onCreate reads back. The description scroll is
     * read from the live dialog only while it is showing; otherwise no offset is written and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        Bundle b = outState;
        
        if (pendingTrack != null) {
            b.putParcelable("GettingTrackInfo", pendingTrack);
        }
        b.putString("LastBad7Html", lastBadHtml);
        
        b.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                b.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        b.putString("TrackInfoTitle", trackInfoTitle);
        b.putString("TrackInfoAlbum", trackInfoAlbum);
        b.putString("TrackInfoArtist", trackInfoArtist);
        b.putString("TrackInfoYear", trackInfoYear);
        b.putString("TrackInfoShoutcast", trackInfoShoutcast);
        b.putString("TrackInfoDescription", trackInfoDescription);
        
        b.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        b.putBoolean("NeedRefreshAction", needRefreshAction);
        b.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        b.putString("StatusText", statusText);
        
    }

    /**
     * Binds to the audio service and registers the three local receivers, each only when not
     * already present, then syncs the controls with whatever state is known.
     */
    @Override
    public void onStart() {
        super.onStart();
        
        streamMode = PodcastPreferences.getPlayerType(this);
        
        // serviceStarting stops a second bind while the first connection is pending; onStop resets
        // both flags.
        if (!serviceBound && !serviceStarting) {
           
            serviceStarting = true;
            Context context = this;
            Intent intent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, context, AudioService.class);
            intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        
        IntentFilter filter;
        
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252415.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252415.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252415.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252415.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Uses the service reference from an earlier connection, if any; a new connection syncs
        // again when it arrives.
        syncPlaybackState();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is still saving or
     * expanding, cancels the cache sync, stops blinking and progress polling, unbinds and
     * unregisters receivers. The cached title and progress views are dropped so they are looked up
     * again later.
     */
    @Override
    public void onStop() {
        super.onStop();
        
        if (playlistExpandable) {
            boolean running = Radio252415_PlaylistManager.isSavingOrExpanding(this);
            if (!running)
                savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        stopBlinking();
        
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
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
        
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        titleView = null;
        progressBar = null;
        
        hideRefreshAction();
    }
    
    /**
     * A swatch of -1 leaves the control bar background alone; the text colour is applied either
     * way, with -1 meaning the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int color) {
        if (swatch != -1) {
            toolbarSwatchColor = swatch;
            LinearLayout llayout = (LinearLayout) findViewById(R.id.music_controls);
            if (llayout != null) {
                llayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarTheme(color);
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

    /**
     * Handles playlist manager results. For loaded and expanded lists it takes the new playlist
     * from the static shared slot, carries over the repeat and shuffle modes, reconciles with the
     * service and redraws.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.Radio252415.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: hand over only when the service exists and
                // holds either no playlist or the same list as the old one, so a different
                // playlist in the service stays in place.
                boolean handToService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode oldRepeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : playlistRepeatOff();
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                Playlist p = Radio252415_PlaylistManager.getSharedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Saved back through the manager right after loading.
                    savePlaylist();
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackState();
                    // Pause shows as blinking time, as when the service first connects.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev542436.app514676.Radio252415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was loaded, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev542436.app514676.Radio252415.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean handToService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode oldRepeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : playlistRepeatOff();
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                Playlist p = Radio252415_PlaylistManager.getSharedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev542436.app514676.Radio252415.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev542436.app514676.Radio252415.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws IllegalArgumentException for a string that names no
                // PlaylistStatus constant; only ERROR_EXPANDING acts, stopping the spinner.
                String status = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus code = PlaylistStatus.valueOf(status);
                    switch(code) {
                        case ERROR_EXPANDING :
                            hideRefreshAction();
                            break;
                        default :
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
     * Mirrors AudioService broadcasts into the controls, ignoring every one of them while the
     * service plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            
            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
                String stateName;
                stateName = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; valueOf throws otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch(state) {
                    // Preparing already shows the pause button and clears the progress, so the new
                    // track starts from 0:00.
                    case Preparing :
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Stopped :
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is blanked unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;
                    case Playing :
                        syncPlaybackState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused :
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default :
                        break;
                }
                // The list is redrawn after every state change so rows can reflect the new state.
                RecyclerView rview = recyclerView;
                RecyclerView.Adapter adapter = rview.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position drives the bar when one exists and the time text either way; a
                // missing extra reads as 0.
                if (progressBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no-track string; a real text is blanked while the
                // service is stopped, if the title holds something other than the no-track text.
                String message = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            message = "";
                    }
                }
                setTitleText(message);
            } else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the service's message when one is given.
                String message = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                if (message != null)
                    setTitleText(message);
            }
        }
    }
    
    
    /**
     * Background pass over the playlist that reconciles the cache service's entries with files on
     * disk and with what the player is doing, returning true when any entry changed so
     * onPostExecute redraws the list. It reads the playlist and both services through its activity
     * field.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        
        Radio252415 activity;

        @Override
        protected final void onCancelled() {

        }
        
        @Override
        protected final Object doInBackground(Object[] args) {
            
            boolean result = false;
            
            // Nothing to do without a playlist or a bound cache service; the result stays false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cache = CacheSettings.isCacheEnabled();
                boolean changeCache = CacheSettings.isAutoDownloadEnabled();
                
                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem ai;
                    AudioItem currentTrack;
                    
                    // When the service plays another playlist, items are compared against
                    // AudioItem.empty() instead of its current item.
                    currentTrack = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    String streamId;
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked before each item, so cancel(true) from onStop
                        // ends the loop at the next item.
                        if (isCancelled())
                            break;
                        ai = activity.playlist.getItem(i);
                        if (ai == null)
                            continue;
                        streamId = ai.uri;
                        boolean sameTrack = ai.isSameAs(currentTrack);

                        if (activity.audioCacheService.hasEntry(streamId)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(streamId);
                            // An entry flagged cached whose file is gone loses the flag; with
                            // caching disabled the file counts as missing, so a cached entry then
                            // has its flag cleared.
                            if (cacheItem.cached) {
                                // File was cached previously so check if the file still exists.
                                boolean cachedFileExists = false;
                                
                                if (cache && activity.audioCacheService != null 
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String path = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                    File file = new File(path);
                                    cachedFileExists = file.exists();
                                } else {
                                    cachedFileExists = false;
                                }
                                
                                if (!cachedFileExists) {
                                    activity.audioCacheService.setFlag(streamId, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cachedFileExists = false;
                                
                                if (cache && activity.audioCacheService != null 
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String path = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                    File file = new File(path);
                                    cachedFileExists = file.exists();
                                } else {
                                    cachedFileExists = false;
                                }
                                
                                if (cachedFileExists) {
                                    activity.audioCacheService.setFlag(streamId, true);
                                } else {
                                    activity.audioCacheService.setState(streamId, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                            CacheItem.CacheState curState = cacheItem.state;
                            // With auto-download on, queued entries start downloading when the
                            // item is downloadable and not live; otherwise a PLAYING or STREAMING
                            // entry that isn't this playlist's current track is marked STOPPED.
                            if (changeCache && curState == CacheItem.CacheState.QUEUED) {
                                if (ai.isDownloadable()) {
                                    if (ai.type.isLiveStream() == false)
                                        activity.audioCacheService.download(ai.uri);
                                }
                            } else {
                                if (   (   curState == CacheItem.CacheState.PLAYING
                                        || curState == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !sameTrack)) {
                                    activity.audioCacheService.setState(streamId, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }
                        
                        // The current track of this playlist gets STREAMING, PLAYING or PAUSED
                        // from the live player; a stopped player leaves its entry as set above.
                        if (isPlaying && sameTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(streamId, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(streamId, CacheItem.CacheState.PLAYING);
                                }
                                result = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(streamId, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and playing states are left as
                    // they are.
                    int count = activity.playlist.size();
                    int i;
                    AudioItem ai;
                    String streamId;
                    for (i = 0; i < count; i++) {
                        if (isCancelled())
                            break;
                        ai = activity.playlist.getItem(i);
                        if (ai == null)
                            continue;
                        streamId = ai.uri;
                        
                        if (activity.audioCacheService.hasEntry(streamId)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(streamId);
                            if (cacheItem.cached) {
                                // File was cached previously so check if the file still exists.
                                boolean cachedFileExists = false;
                                
                                if (cache && activity.audioCacheService != null 
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String path = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                    File file = new File(path);
                                    cachedFileExists = file.exists();
                                } else {
                                    cachedFileExists = false;
                                }
                                
                                if (!cachedFileExists) {
                                    activity.audioCacheService.setFlag(streamId, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cachedFileExists = false;
                                
                                if (cache && activity.audioCacheService != null 
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String path = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                    File file = new File(path);
                                    cachedFileExists = file.exists();
                                } else {
                                    cachedFileExists = false;
                                }
                                
                                if (cachedFileExists) {
                                    activity.audioCacheService.setFlag(streamId, true);
                                } else {
                                    activity.audioCacheService.setState(streamId, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            
            return result;
        }

        /**
         * Runs on the UI thread; redraws the list only when the pass changed something and wasn't
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object res) {
            Boolean modified = (Boolean) res; 
            if (!isCancelled() && modified) {
                if (activity.recyclerView != null) {
                    RecyclerView rview = activity.recyclerView;
                    RecyclerView.Adapter adapter = rview.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

}
