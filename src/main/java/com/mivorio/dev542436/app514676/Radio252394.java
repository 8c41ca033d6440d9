/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives a bound
 * AudioService mostly by starting it with action intents. The playlist is either built at once
 * from resource arrays or loaded and expanded by the Radio252394_PlaylistManager service, whose
 * results come back as local broadcasts. Those broadcasts swap in the manager's cached playlist
 * and hand it to the audio service. onStart binds the service and registers three receivers;
 * onStop undoes both and saves an expandable playlist. Row context menus set sounds through
 * permission steps, share, cache tracks, and fetch track info through a progress dialog that leads
 * into an info dialog whose state survives recreation.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * Acts as the click listener for the player buttons and as the adapter's row-click and
 * row-context-menu callback, so one instance receives all user actions on the screen.
 */
public class Radio252394 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * -1 until onCreate resolves it through AppInfo.getAccentColor; used for the fallback share
     * text.
     */
    int appAccentColor = -1;

    private static boolean defaultEnabled = true;

    /*
     * Pending permission request, set before starting asynchronous permission check steps, so we can re-try after permission request completes.
     * Holds the request code of the pending request, or -1 if none pending
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist row index that goes with pendingPermissionRequest; the two are set together and
     * reset to -1 together once a permission flow ends.
     */
    private int pendingPermissionIndex = -1;

    /**
     * Refreshed from PodcastPreferences.getPlayerType on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Obtained in onCreate; used to register and unregister every receiver in onStart and onStop.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * One reused Toast, so a new message from showToast replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * Starting values; applyThemeColor overwrites both from the toolbar theme or the swatch text
     * colour.
     */
    private int themeColor = 0xdfffffff;
    private int themeAccentColor = 0xdfffffff;
    /**
     * Background colour last received from onToolbarSwatchReady; stays 0 until a swatch other than
     * -1 arrives.
     */
    private int toolbarColor;

    /**
     * Control views are looked up lazily and re-fetched whenever a field is null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * trackTitleView and seekBar are set to null in onStop; a null trackTitleView is also what
     * makes syncPlaybackUi write the title again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * playbackBound turns true only in onServiceConnected, while bindRequested turns true as soon
     * as bindService is called; together they keep onStart from binding twice while a connection
     * is pending.
     */
    private boolean playbackBound = false;
    private boolean bindRequested = false;

    /**
     * Static, so all instances of this activity share one checker for isParentReachable.
     */
    private static MivorioActivity.ParentChecker navigationChecker = new MivorioActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected and kept after onStop; it is nulled only in
     * onDestroy.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null only while it is registered, between onStart and onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Set by cacheConnection; while null, cache actions fall back to starting AudioCacheService
     * with an intent.
     */
    private AudioCacheService audioCacheService;

    private boolean cacheBound;

    /**
     * Context menu options and actions check these flags; ringtone, notification and alarm start
     * disabled and share starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
     */
    private boolean shareMenuShown = true;

    /**
     * Track info state filled by the lookup callbacks, read by onPrepareDialog for dialog 2 and
     * stored in the saved-instance bundle.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
	String trackInfoDescription;

    /**
     * Item whose info is being fetched for dialog 3; non-null while a lookup is pending and saved
     * as GettingTrackInfo so a recreated activity resumes it.
     */
    AudioItem contextItem;

    /**
     * Each BlinkTimer tick shows or hides the elapsed-time view and flips this flag, so the time
     * blinks while playback is paused.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        	@Override
        	public void run() {
        		if (currentTimeView != null) {
        			currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        			blinkVisible = !blinkVisible;
        		}
        	}
        }
    );

    /**
     * Copies the service position into the seek bar and time text, then reposts itself one second
     * later while the service reports playing; once playback stops, it stops rescheduling.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none; the bar still receives -1 and
                    // the text shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Scheduled through the seek bar when it exists, otherwise through
                        // currentTimeView in the branch below.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    // Without a seek bar only the text is updated; currentTimeView is dereferenced
                    // here, so setCurrentTimeText must have found it.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year)" using only non-empty parts, then adds the URI for
     * remote items. For example title "Song", artist "A", no album, year "1999" gives "Song (A,
     * 1999)"; album-only gives "Song (B)". With no title the URI alone is used. The result always
     * goes through the listening_to format, even for a null item with an empty description.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                description = title;
                if (haveArtist || haveAlbum || haveYear) {
                    description += " (";
                    if (haveArtist) {
                        description = description + artist;
                        if (haveAlbum) {
                            description += ", " + album;
                        }
                        if (haveYear) {
                            description += ", " + year;
                        }
                    } else if (haveAlbum) {
                        description = description + album;
                        if (haveYear) {
                            description += ", " + year;
                        }
                    } else if (haveYear) {
                        description += year;
                    }
                    description += ")";
                }
                // For remote items the stream address follows the text after one space, so a
                // shared message carries a playable link.
                if (item.isRemote()) {
                    if (description.length() > 0) description += " ";
                    description += item.uri;
                }

            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Code 50 is the one requestWriteSettingsPermission passes to startActivityForResult.
     * Returning from the settings screen resumes the stored sound request when write access is now
     * granted; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1) {
                    setSoundWithPermission(pendingPermissionRequest, pendingPermissionIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returns true below API 23, so on older devices the write-settings step is skipped entirely.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;    // M introduced the Settings.System.canWrite() call
    }

    /**
     * Dispatches on the clicked view's id; play, pause and stop need a bound service and silently
     * do nothing without one.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service receives this playlist before the play intent starts, so the
                    // track index in the intent refers to our list; with no playlist the index
                    // stays 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // determine which track to play
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    String event = getEventName();
                    String label = getActivityTitleForAnalytics();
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
                // When the service is already playing this list, previous and next go through the
                // service so playback moves; otherwise only the local current index moves and the
                // rows are redrawn to show it.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));

                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) a.notifyDataSetChanged();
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
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) a.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL; the current mode
                // comes from getPlaylistMode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or a null
                // mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatMode) {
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
            }
        }
    }

    /**
     * The menu item id carries the playlist row index and the group id selects the action,
     * matching how onCreateItemContextMenu adds items. An id of -1 goes straight to the
     * superclass; unknown groups return the superclass result at once.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean match = false;
        int index = item.getItemId();
        if (index != -1) {
            match = true;
            final int groupId = item.getGroupId();
            Intent intent = null;
            AudioItem audioItem;
            switch(groupId) {
                case 1:     // ringtone
                    // Each sound action runs only when its flag allows it; without write-settings
                    // access the user is first sent to grant it, and onActivityResult resumes the
                    // request.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, index);

                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:     // notification_sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, index);

                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:     // alarm
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, index);

                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                case 4:     // share
                    // Builds a plain-text ACTION_SEND for the chosen row; errors show a toast and
                    // no chooser opens, because intent stays null.
                    if (shareAllowed) {
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String message = describeItem(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appAccentColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);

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

                case 6:     // track_info
                    // Stores the row in contextItem and opens progress dialog 3; onPrepareDialog
                    // then starts the actual lookup for that item.
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            contextItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:     // cache and play
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        // Only downloadable items that are not live streams can be cached; other
                        // rows fall through with no action.
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            final String uri = trackItem.uri;

                            // Download the track and play it once cached
                            final int dlRequestCode = RequestCodes.next();
                            Playlist itemPl = playlist;
                            String title = trackItem.title;
                            Intent playActivityIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this, AudioService.class);
                            playActivityIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", index);
                            playActivityIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                            if (itemPl != null) {
                                playActivityIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", itemPl.id);
                            }
                            playActivityIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", Radio252394_PlaylistManager.getPackagePrefix());
                            if (title != null && !title.isEmpty()) {
                                playActivityIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);
                            }

                            // tell AudioService how to load the saved playlist
                            Intent loadIntent = Radio252394_PlaylistManager.createLoadIntent(this, "Radio252394_playlist.json");
                            // The play intent carries a nested PendingIntent that loads the saved
                            // playlist file, so AudioService can rebuild the list if it no longer
                            // has it when the download finishes.
                            playActivityIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent playActivityPendingIntent = PendingIntent.getService(this, dlRequestCode,
                                    playActivityIntent,
                                    0
                            );

                            if (playActivityPendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // download request with autoplay extras goes out as a
                                // started-service intent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(uri, false, true, playActivityPendingIntent);

                                } else {
                                    final Intent cachesIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cachesIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", uri);
                                    cachesIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                    cachesIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", playActivityPendingIntent);
                                    startService(cachesIntent);
                                }
                                final String event = getEventName();
                                String label = getActivityTitleForAnalytics();

                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:        // cache
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            // Plain caching uses the same bound-or-intent fallback but with
                            // AUTOPLAY false and no play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri);

                            } else {
                                final Intent cacheIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", trackItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case 13:        // cancel cache
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;

                case 14:        // play
                case 15:        // play from here
                    // Play and play-from-here share one path that makes the row current and starts
                    // it.
                    playTrackAt(index);
                    String event = getEventName();
                    String label = getActivityTitleForAnalytics();
                    break;

                case 16:        // pause
                    boolean pause = false;
                    // Pause and stop apply only when the service plays this list and the row is
                    // its current track; autoplay is turned off first so the service does not move
                    // on by itself.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            pause = true;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                        }
                    }
                    if (pause)  {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:        // stop
                    boolean stop = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            stop = true;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                        }
                    }
                    if (stop)  {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 18:        // remove from queue
                    boolean refresh = false;
                    if (audioService != null && playlist != null) {
                        // Removing the current track stops playback and then resets its cache size
                        // to 0; other rows only get the size reset, and only while the cache
                        // service is bound. Rows are redrawn only when something changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            refresh = true;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                String uri = playlist.getUri(index);
                                audioCacheService.setSize(uri, 0);
                            }

                        } else if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(index), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null) a.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19:        // remove from cache
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                // Deletes the cached copy directly or via a DELETE intent when the
                                // cache service is not bound.
                                audioCacheService.delete(trackItem.uri);

                            } else {
                                final Intent cacheIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", trackItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }

        // Reached only for item id -1, where match is still false and the superclass decides.
        if (!match) {
            match = super.onContextItemSelected(item);
        }
        return match;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252394_activity_title);

        // Inflate the player controls, hiding the stub if that fails
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls layout replaces the stub; if inflation yields no view the stub is
            // hidden so no empty space remains.
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID means the inflated root keeps the id from its own layout instead of
            // taking a new one.
            stub.setInflatedId(View.NO_ID);
            View ctrlsLayout = stub.inflate();
            if (ctrlsLayout == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button gets this activity as its click listener; a button missing from the layout
        // is skipped.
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

        // Initialize a list view containing the track list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView itself, which lets it skip a full relayout on
        // updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only resolved while still -1, so an earlier value is kept.
        if (appAccentColor == -1) {
            appAccentColor = AppInfo.getAccentColor(this);
        }

        // Restores the track-info dialog state, the bad-stream URI and the refresh flags saved by
        // onSaveInstanceState; a saved contextItem means a lookup was in progress.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            contextItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (contextItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service connects and can supply one.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();
        // AutoPlayTrack is read only on a fresh launch, so a recreation does not start the track
        // again; -1 means none.
        if (launchIntent != null && savedInstanceState == null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is already loading or expanding, no new request is started; its broadcast
        // will deliver the list.
        boolean loadingOrExpanding = Radio252394_PlaylistManager.isLoadingOrExpanding(this);
        if (!loadingOrExpanding) {
            // Either load preprepared playlist from cache or directly expand a playlist, setting the list adapter when ready
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio252394_track_types, R.array.Radio252394_track_files);
            // An expandable list is loaded from the saved file; the reply arrives as
            // PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers a fresh expansion. A max age
            // of 0 is used while track info is shown or restored; otherwise 24*60*60*1000 =
            // 86,400,000 ms.
            if (playlistExpandable) {
                refreshNeeded = true;

                long maxAgeMilliSecs = 0;
                if (showingTrackInfo || restoringTrackInfo) {
                    // reuse cached records
                } else {
                    // reload if older than a day
                    maxAgeMilliSecs = 24 * 60 * 60 * 1000;
                }
                loadPlaylist(maxAgeMilliSecs);

            } else {
                // create list from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio252394/radio_playlist_48";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio252394_track_files, R.array.Radio252394_track_titles,
                        R.array.Radio252394_track_descriptions, R.array.Radio252394_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }

        } else {
            // After recreation these flags already came from the bundle; on a fresh start they are
            // recomputed.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio252394_track_types, R.array.Radio252394_track_files);
            }
            // Shows the refresh spinner while an expansion is running, or marks it pending until
            // the menu exists.
            if (Radio252394_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Use hardware volume controls for streaming audio
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Banner
        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, ll);

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The display rotation at creation is recorded in rotation; the field stays -1 if no
        // display is returned.
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // apply the theme colour to the player controls
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 is the track-info panel, inflated into trackInfoView; closing it with OK or cancel
     * clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the
     * running lookup and removes the dialog so it is built anew next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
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
                    public void onCancel(DialogInterface dialogInterface) {
                        if (dialogTask != null) {
                            dialogTask.cancel(true);
                            dialogTask = null;
                            contextItem = null;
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // The share item is either pinned to the toolbar with its icon or removed from the menu.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Show the Share menu item in the toolbar
        if (shareMenuShown) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for lists that can be refreshed; a spinner requested before
        // the menu existed is started now through progressPending.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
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

        // Banner
        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, ll);
    }

    @Override
    public void onDestroy() {
        // Cancels any running info lookup and drops references so callbacks arriving later find no
        // pending request.
        if (dialogTask != null) {
            dialogTask.cancel(true);
            dialogTask = null;
        }
        contextItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Menu actions; shuffle cases leave handled false, so the superclass also sees them, and
     * repeat cases count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                String message = "";
                String nowPlayingText;
                // With a current service track, the text comes from the service unless it equals
                // the no_track string; a remote current item adds its URI after one space.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) message += " ";
                        message += currentItem.uri;
                    }

                } else {
                    // Without a service track the playlist's current row is described instead; a
                    // current index of -1 leaves the message empty.
                    if (playlist == null || playlist.getCurrentIndex() == -1) {
                        // no current track
                    } else {
                        message = describeItem(playlist.getCurrentItem());
                    }
                }
                // An empty message falls back to the app name from AppInfo.getAppName.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appAccentColor));
                }

                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.refresh:
                // Saves the list position before the playlist is replaced, so refreshList can
                // scroll back to it.
                saveScrollPosition();
                refreshPlaylist();
                final String event = getEventName();
                String label = getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                // Counted as handled even without a bound service.
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persists the list position and current track; configRetained is set again only if a
        // configuration change retains state.
        saveScrollPosition();
        configRetained = false;
    }

    /**
     * Managed-dialog hook, run every time showDialog shows a dialog, so panel 2 is refilled from
     * the fields and dialog 3 starts a new lookup each time.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // The title falls back to track_has_no_title. Each remaining section's heading,
                // divider and text are shown only when its value is non-empty, and otherwise all
                // three are GONE.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }
                        View headingView = trackInfoView.findViewById(R.id.artist_heading);
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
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
                        headingView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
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
                        headingView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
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
                        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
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
                        headingView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scroll != null) {
                                    // Posted so the scroll happens after the description is laid
                                    // out; scrolling earlier could clamp the restored offset to 0.
                                    scroll.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scroll.scrollTo(0, trackInfoScrollY);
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
                }
                break;

            case 3:
                // Chooses the lookup by item kind. Each started task is stored in dialogTask so
                // cancel and onDestroy can stop it.
                if (contextItem != null) {
                    final AudioItem item = contextItem;
                    // Live streams get server statistics through StreamInfoTask2 unless their URI
                    // equals lastBadHtml. In that case empty info is shown at once.
                    if (item.type.isLiveStream()) {
                        if (isUnseenHtml(item.uri)) {
                            contextItem = item;
                            StreamInfoCallback callbacks = new StreamInfoCallback(this, item);
                            StreamInfoTask2 statsTask = new StreamInfoTask2(callbacks);
                            dialogTask = statsTask;
                            statsTask.execute(item.uri);

                        } else {
                            onTrackInfoLoaded(item, StreamStats.empty());
                        }

                    } else {
                        contextItem = item;
                        AssetInfoCallback callbacks = new AssetInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callbacks);
                            dialogTask = assetTask;
                            // Assets are read through an AssetFileDescriptor; an open failure
                            // clears the request and posts AssetErrorCallback, which shows the
                            // panel with only title and description.
                            try {
                                // assets may live in the playlist's folder
                                String inUri = item.uri;
                                // Without a playlist no folder is added. For example, folder "music" and
                                // uri "a.mp3" give "music/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !("".equals(folder))) {
                                    inUri = folder + "/" + inUri;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(inUri);
                                assetTask.execute(fd);

                            } catch (IOException e) {
                                e.printStackTrace();
                                dialogTask = null;
                                contextItem = null;
                                if (handler != null) {
                                    handler.post(new AssetErrorCallback(this, item));
                                }
                            }

                        } else {
                            // Other items go to StreamInfoTask with the same AssetInfoCallback, so
                            // their tags fill the same fields.
                            StreamInfoTask infoTask = new StreamInfoTask(callbacks);
                            dialogTask = infoTask;
                            infoTask.execute(item.uri);
                        }
                    }

                } else {
                    // Without an item the no-track callback is posted, so dialog 3 is removed
                    // after showDialog has finished rather than during its preparation.
                    if (handler != null) {
                        handler.post(new NoTrackCallback(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types passed by setSoundWithPermission; a grant resumes
     * the stored row with the matching RingtoneManager type. The pending pair is cleared after
     * every result, including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromList(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromList(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromList(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are checked: EXPANDED re-runs the expansion and SAVED reloads the
        // file with a one-day age limit; any other status changes nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus state = Radio252394_PlaylistManager.getStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                long maxAge = 86400000; // one day in milliseconds
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being kept across a configuration change; onPause clears it.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match the ones onCreate reads. The dialog scroll offset is saved only while the info
     * panel is showing and its scroll view exists; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);

        if (contextItem != null) {
            outBundle.putParcelable("GettingTrackInfo", contextItem);
        }
        outBundle.putString("LastBad7Html", lastBadHtml);
        outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scroll = trackInfoView.findViewById(R.id.scrollview);
                if (scroll != null) {
                    trackInfoScrollY = scroll.getScrollY();
                    outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outBundle.putString("TrackInfoTitle", trackInfoTitle);
        outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        outBundle.putString("TrackInfoArtist", trackInfoArtist);
        outBundle.putString("TrackInfoYear", trackInfoYear);
        outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription", trackInfoDescription);
        outBundle.putBoolean("StartProgressWhenActionReady", progressPending);
        outBundle.putBoolean("NeedRefreshAction", refreshNeeded);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outBundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is re-read on every start.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService, taking care not to bind twice
        if (!playbackBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
        }

        // Initialize audio playback state receiver
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252394.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252394.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252394.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252394.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // After a stop and restart the old audioService reference is still set, so the controls
        // update at once; on a first start this returns early until onServiceConnected calls it
        // again.
        syncPlaybackUi();
    }

    /**
     * Clears the pending request, then posts the UI work to the handler. Without stats only the
     * item title is used; with stats a song title is appended after two line separators, for
     * example "Radio X", blank line, "Tune". The status line is online when status is non-zero,
     * and four listener and bitrate lines follow. Album, artist and year are blanked.
     */
    private void onTrackInfoLoaded(final AudioItem item, final StreamStats info) {
        dialogTask = null;
        contextItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    if (info == null || info == StreamStats.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String eol = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + eol + eol + info.getSongTitle() : item.title;
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoAlbum = trackInfoArtist = trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isUnseenHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio252394_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancels cache reconciliation so it does not run while the activity is stopped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (blinker != null) {
            blinker.stop();
        }

        // Unbinds only after a completed connection and resets both bind flags so the next onStart
        // binds again.
        if (playbackBound) {
            unbindService(playbackConnection);
            playbackBound = false;
            bindRequested = false;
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

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // Clearing these makes the next start look the views up again, and a null title view makes
        // syncPlaybackUi write the current title.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner and drops any pending spinner request.
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // A background of -1 leaves the controls' background unchanged; the text colour is applied
        // in either case.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbarLayout != null) {
                toolbarLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252394_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the value "material".
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent classes come from a resource string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A textColor of -1 means the colour is read from the toolbar theme, when that theme exists;
     * otherwise the given colour is used. The accent colour is derived from the same theme with
     * themeColor passed in, and stays equal to themeColor without a theme. SRC_IN tints each
     * icon's shape while keeping its transparency.
     */
    private void applyThemeColor(int textColor) {
        if (textColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            themeColor = textColor;
        }
        themeAccentColor = themeColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), themeColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(themeColor);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(themeColor);
        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Asks SetRingtoneService to set the selected track as ringtone, notification or alarm sound.
     */
    private void setSoundFromList(final int index, final int type) {
        // Checks in order: external storage mounted, playlist present, valid row index, not a live
        // stream, and telephony for ringtones. Then SetRingtoneService gets the item, the playlist
        // folder and the type. Each failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();

                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", item);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE permission; asks for it first if not granted
     */
    private void setSoundWithPermission(int soundType, int index) {
        pendingPermissionRequest = soundType;
        pendingPermissionIndex = index;

        int hasWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio252394.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }

        } else {
            // request service
            switch (soundType) {
                case 1:
                    setSoundFromList(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSoundFromList(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSoundFromList(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Looks up the time view on first use; a missing view makes this a no-op.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Makes the row current first, reads the item from the adapter and plays it only with a bound
     * service. Autoplay is turned off before the play intent. Nulling trackTitleView makes
     * syncPlaybackUi write the new title. If not yet bound, the same intent is also bound, and
     * onServiceConnected refreshes the controls.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem currItem = a != null ? (AudioItem) a.getItem(index) : null;
        if (currItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", index);
                startService(intent);

                // Force the track title to be refreshed
                trackTitleView = null;
                if (!playbackBound) {
                    bindRequested = true;
                    bindService(intent, playbackConnection, BIND_AUTO_CREATE);

                } else {
                    syncPlaybackUi();
                }
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        int resId = 0;
        switch(type) {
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
        return getString(resId);
    }

    /**
     * Sets the mode on our list and on the service's list, which may be the same object, and
     * stores its name under PLAYLIST_MODE. commit writes synchronously. A null or empty message,
     * as the menu passes, shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Takes the mode from our playlist first, then from the service, and falls back to SEQUENTIAL
     * when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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
     * Sets the mode on the service and our list and stores its name under REPEAT_MODE in the same
     * preferences file as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private SharedPreferences getPlayerPreferences() {
        // One private preferences file holds the shuffle and repeat modes written by
        // setShuffleMode and setRepeatMode.
        return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the row saved by saveScrollPosition, or to row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, plus the list's
     * player state and current index, in the activity's own preferences.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Creates the adapter once and later only swaps its playlist, then restores the scroll. With a
     * bound service an autoplay request is honoured when the service is stopped, or paused on
     * another list, since && binds tighter than ||. autoPlayTrack plays that row; otherwise
     * autoPlayPending plays row 0. Both requests are consumed.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252394));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThis) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    // With nothing pending autoPlayPending is already false, so returning early
                    // leaves the state unchanged.
                    return;
                }
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThis) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Empty or null messages are ignored; the shared toast is created on first use with empty text
     * and then reused.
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
     * Both buttons share one listener, so callers switch on BUTTON_POSITIVE to tell them apart;
     * back or outside taps go to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * On connect the controls are synced, and the blink restarts if our list is paused. A service
     * with no list or an empty one gets ours. A service playing the same list has its instance
     * adopted, so both share one current index. Any pending autoplay then runs, with autoPlayTrack
     * taking precedence over autoPlayPending.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder svc) {
            audioService = (AudioService) ((ServiceBinder) svc).serviceRef.get();
            playbackBound = true;

            syncPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) blinker.start();
            }
            // check whether service playlist differs from ours
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    // ensure playback uses our current list
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                } else {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            playbackBound = false;
        }
    };

    /**
     * Pause is visible only while the service plays this activity's list; in every other case play
     * is visible instead.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThis = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Last text given to setTrackTitle; kept in the saved bundle and compared with the no_track
     * string when playback stops.
     */
    private String statusText;

    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Does nothing unless the service plays our list. The title is written only when the view is
     * null. The updater is removed before reposting so at most one copy is queued.
     */
    private void syncPlaybackUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                    if (audioService.isPlaying() && currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    setCurrentTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Running cache-sync task; onStop cancels it and sets it to null.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Reconciles cache records with files on disk and with playback state for each playlist row on
     * a background thread, and returns whether rows need redrawing. The loop stops early when
     * cancelled. The activity field must be set before execute, since every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio252394 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean needUpdate = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list is playing, an empty item stands in for the current one,
                    // so no row counts as selected.
                    AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentItemSelected = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean streamCached = false;
                                    // Files are checked only while caching is enabled. With caching
                                    // off, a cached record counts as not cached and is marked so.
                                    if (cacheEnabled) {
                                        if (activity.audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                                if (file.exists()) {
                                                    streamCached = true;
                                                }
                                            }
                                        }
                                    }
                                    // A record marked cached whose file is missing, or any cached
                                    // record while caching is disabled, has its flag cleared.
                                    if (!streamCached) {
                                        activity.audioCacheService.setFlag(uri, streamCached);
                                        needUpdate = true;
                                    }

                                } else {
                                    // A DOWNLOADED record without the flag is marked cached when
                                    // its file exists; otherwise its state is reset to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean downloadCached = false;
                                        if (cacheEnabled) {
                                            if (activity.audioCacheService != null) {
                                                if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                    File file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                                    if (file.exists()) {
                                                        downloadCached = true;
                                                    }
                                                }
                                            }
                                        }
                                        if (downloadCached) {
                                            activity.audioCacheService.setFlag(uri, downloadCached);

                                        } else {
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        needUpdate = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only while auto-download is enabled.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisList || !currentItemSelected) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        needUpdate = true;
                                    }
                                }
                            }
                            // The service's current row gets STREAMING, PLAYING or PAUSED; when
                            // the service is in none of these states the row is skipped.
                            if (playingThisList) {
                                if (currentItemSelected) {
                                    CacheItem.CacheState newState;
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            newState = CacheItem.CacheState.STREAMING;

                                        } else {
                                            newState = CacheItem.CacheState.PLAYING;
                                        }

                                    } else if (activity.audioService.isPaused()) {
                                        newState = CacheItem.CacheState.PAUSED;

                                    } else {
                                        continue;
                                    }
                                    activity.audioCacheService.setState(uri, newState);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; no playback state is changed.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean streamCached = false;
                                    if (cacheEnabled) {
                                        if (activity.audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                                if (file.exists()) {
                                                    streamCached = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!streamCached) {
                                        activity.audioCacheService.setFlag(uri, streamCached);
                                        needUpdate = true;
                                    }

                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean downloadCached = false;
                                        if (cacheEnabled) {
                                            if (activity.audioCacheService != null) {
                                                if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                    File file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                                    if (file.exists()) {
                                                        downloadCached = true;
                                                    }
                                                }
                                            }
                                        }
                                        if (downloadCached) {
                                            activity.audioCacheService.setFlag(uri, downloadCached);

                                        } else {
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        needUpdate = true;

                                    } else {
                                        continue;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return needUpdate;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean updateNeeded) {
            // Redraws the rows on the main thread when any record changed and the task was not
            // cancelled.
            if (!isCancelled()) {
                if (updateNeeded && activity.recyclerView != null) {
                    RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                    if (a != null) a.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both exist and the service's list is the same playlist as ours.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isUnseenHtml(String uri) {
        // A null URI counts as seen, so a live stream with no URI goes straight to empty stats.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private static String getEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        return false;
    }

    private boolean hasTelephony() {
        TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        // No telephony manager counts as having telephony
        return (mTelephonyManager == null || mTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    private MenuItem refreshMenuItem;
    private boolean progressPending;
    private boolean refreshNeeded;

    /**
     * Expands the refresh item's action view when the menu exists; otherwise progressPending makes
     * onCreateOptionsMenu start it later.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared as well, so a spinner requested before the menu existed is not shown afterwards.
        progressPending = false;
    }

    /**
     * True when the resource arrays describe a list the manager must expand; saved across
     * recreation.
     */
    private boolean playlistExpandable;

    /**
     * The playlist is handed over through the manager's static cached slot before the SAVE service
     * starts, so the service finds it there.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252394.PlaylistManager.action.SAVE", null, this, Radio252394_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252394_playlist.json");

        Radio252394_PlaylistManager.setCachedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Seeds the cached slot with a playlist holding only the name and modes, then asks the manager
     * to expand the resource arrays and save the result. The spinner runs until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status arrives.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252394.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio252394_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio252394/radio_playlist_48";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio252394_PlaylistManager.setCachedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252394_track_files);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252394_track_titles);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252394_track_descriptions);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252394_track_types);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252394_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Asks the manager to load the saved file; a file older than maxAgeMilliSecs is meant to be
     * reloaded, and the reply comes back as a broadcast.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252394.PlaylistManager.action.LOAD", null, this, Radio252394_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252394_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Lookup task behind dialog 3; callbacks reset it to null when they finish.
     */
    TrackInfoTask dialogTask;

    /**
     * List adapter callback for item click
     */
    @Override
    public void onItemClick(int index) {
        int position = -1;
        if (index >= 0) {
            position = index;
        }
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        String event = getEventName();
        String label = getActivityTitleForAnalytics();
    }

    /**
     * List adapter callback for item context menu popup callback
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        int position = index;
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, position, 0, R.string.audio_context_menu_track_info);

        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Row to play once both list and service are ready; -1 means none.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    private boolean configRetained;

    /**
     * volatile makes a write from one thread, such as a lookup callback, visible to reads on the
     * main thread. Holds the last live-stream URL whose stats lookup failed.
     */
    volatile String lastBadHtml;

    /**
     * Stores the pending pair, then asks the user to open the system write-settings screen for
     * this package. onActivityResult with code 50 resumes or drops the request; any other choice
     * drops it at once.
     */
    private void requestWriteSettingsPermission(int soundType, int index) {
        pendingPermissionRequest = soundType;
        pendingPermissionIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch(i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent securityIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        securityIntent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                        startActivityForResult(securityIntent, 50);
                        break;

                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        });
    }

    /**
     * Ignores every broadcast unless the service plays this activity's list, then updates the
     * controls for each action type.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
                // valueOf needs the exact name of a PlaybackState constant; a missing or unknown
                // name throws.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title, shows pause, stops the blink with the time
                    // visible and resets the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows play and starts the blink of the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;

                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Stopping blanks the title unless it is null or already the no_track
                        // text.
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {

                        } else {
                            setTrackTitle("");
                        }
                        break;
                }
                // Rows are redrawn after every state change so the current row's state is shown.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) a.notifyDataSetChanged();

            } else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0, so the time shows 0:00.
                    int pos = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }

            } else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; while stopped, any other text is blanked
                // unless the title already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);

                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(text);

            } else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles the manager's results. Both LOADED and EXPANDED replace our list with the cached
     * one. Repeat mode is kept from the old list and shuffle comes from getPlaylistMode, both read
     * before the swap.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.Radio252394.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the swap: the service counts as playing our list when it has no
                // list or the same one.
                boolean isPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The list comes from the manager's cached slot. Repeat keeps the current list's
                // mode and shuffle follows getPlaylistMode.
                Playlist loadedPlaylist = Radio252394_PlaylistManager.getCachedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylists();

                    refreshList();
                    // A loaded list is saved again; after expansion no save is started here, since
                    // refreshPlaylist already asked the manager to save.
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) blinker.start();
                    }
                }

            } else if ("com.mivorio.dev542436.app514676.Radio252394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is expanded from resources instead.
                refreshPlaylist();

            } else if ("com.mivorio.dev542436.app514676.Radio252394.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio252394_PlaylistManager.getCachedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylists();

                    refreshList();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();

            } else if ("com.mivorio.dev542436.app514676.Radio252394.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev542436.app514676.Radio252394.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The status name must match a PlaylistStatus constant; only ERROR_EXPANDING
                    // is acted on, by stopping the spinner.
                    PlaylistStatus state = PlaylistStatus.valueOf(statusStr);
                    switch (state) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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
     * On connect the cache service preloads "audio_cache.dat" and then switches to this screen's
     * own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder svc) {
            ServiceBinder binder = (ServiceBinder) svc;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.preload("audio_cache.dat");
            audioCacheService.switchTo("Radio252394_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingInfoTask = null;
        }
    };

    private TrackInfoLoader pendingInfoTask;

    /**
     * When the service's list is the same playlist but not an equal object, our current index
     * moves to the service's current track. The track is matched by item, then by URI, and an
     * invalid index leaves it unchanged. The player state is copied. The service then gets our
     * list, except when the lists differ, which returns early.
     */
    private void syncPlaylists() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when it points at the service's current
                    // item; otherwise the item is searched in our list.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // take over the service's current track
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                // fall back to matching by URI
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) playlist.setCurrentIndex(index);
                }
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Live-stream statistics of the track-info lookup. A failed lookup with ERROR_PARSE or ERROR_IO
     * keeps the URL in lastBadHtml, so the same stream is not queried again.
     */
    static final class StreamInfoCallback implements StreamInfoTask2.DownloadListener2 {
        final Radio252394 outer;
        final AudioItem item;

        StreamInfoCallback(Radio252394 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public void onStreamStats(StreamStats stats) {
            // Passes the stats to onTrackInfoLoaded, which posts the panel update itself.
            outer.onTrackInfoLoaded(item, stats);
        }

        @Override
        public void onError(String url, int code) {
            // Other error codes do not mark the URL, so the next request retries that stream.
            if (code == StreamInfoTask2.ERROR_PARSE || code == StreamInfoTask2.ERROR_IO) {
                outer.lastBadHtml = url;
            }
            outer.dialogTask = null;
            outer.contextItem = null;
            // Dialog 3 is removed and the failure toast shown on the handler's thread.
            outer.handler.post(new NoTrackCallback(outer));
        }
    }

    /**
     * Tags of an asset or file. Title and description come from the item; a null result blanks
     * artist, album and year.
     */
    static final class AssetInfoCallback implements TrackInfoListener {
        final Radio252394 outer;
        final AudioItem item;

        AssetInfoCallback(Radio252394 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo parsed) {
            // Dialog 3 is dismissed and the request cleared before the panel is filled.
            outer.removeDialog(3);
            outer.dialogTask = null;
            outer.contextItem = null;
            outer.trackInfoTitle = item.title;
            if (parsed != null) {
                outer.trackInfoArtist = parsed.artist;
                outer.trackInfoAlbum = parsed.album;
                outer.trackInfoYear = parsed.year;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.trackInfoScrollY = 0;
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
    }

    /**
     * An asset that cannot be opened: the panel shows the item's title and description, the rest
     * blank.
     */
    static final class AssetErrorCallback implements Runnable {
        final Radio252394 outer;
        final AudioItem item;

        AssetErrorCallback(Radio252394 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public void run() {
            // The caller already cleared dialogTask and contextItem before posting this callback.
            outer.removeDialog(3);
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.trackInfoScrollY = 0;
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
    }

    /**
     * Closes progress dialog 3 and reports that no track info could be obtained.
     */
    static final class NoTrackCallback implements Runnable {
        final Radio252394 outer;

        NoTrackCallback(Radio252394 outer) {
            this.outer = outer;
        }

        @Override
        public void run() {
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
