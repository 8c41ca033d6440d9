/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService through play, pause,
 * stop, previous, next, shuffle and repeat controls, with per-track context actions for track
 * info, sharing, cache downloads and setting a track as a ringtone, notification or alarm sound.
 * The playlist is either built at once from string-array resources or requested from
 * Radio252425_PlaylistManager, which loads, expands and saves a JSON file and reports back through
 * local broadcasts handled by PlaylistManagerReceiver. onStart binds the audio service and
 * registers three local receivers, and onStop undoes both. The service connection and the
 * loaded-playlist broadcast reconcile the local playlist with the service's and start any pending
 * autoplay. Tone requests keep their type and index in fields across permission prompts, and
 * track-info lookups run background tasks whose results go into fields that are saved across
 * configuration changes.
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
 * Acts as the click listener for the transport buttons and as the item-click and context-menu
 * listener that PlaylistAdapter calls for each row, so row taps and long presses come back into
 * onItemClick and onCreateItemContextMenu.
 */
public class Radio252425 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * -1 means "not yet read". onCreate replaces it with AppInfo.getAccentColor only while it is
     * still -1. The value is also passed to AppInfo.getAppName when share text falls back to
     * naming the app.
     */
    int accentColor = -1;
    /**
     * Tone type waiting on a permission prompt: 1 is ringtone, 2 notification sound, 3 alarm
     * sound, and -1 means nothing is pending. onActivityResult has a parameter with the same name,
     * so it has to reach this field as this.requestCode.
     */
    private int requestCode = -1;
    /**
     * Playlist position of the track that is to become a tone. It is set and cleared together with
     * requestCode, so both are -1 or both hold a pending request.
     */
    private int pendingTrackIndex = -1;
    private int toolbarColor;
    private PlayerType playerSource = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Last text written to the track title view by setTrackTitle. It is saved and restored with
     * the instance state and compared with the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;
    /**
     * Tint for the control icons and title and time text. applyThemeColor overwrites it when a
     * caller gives a color or a toolbar theme supplies one, and otherwise this initial value is
     * used.
     */
    private int titleColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * The tone and share flags gate both building and handling of the matching context-menu
     * entries. With these initial values onCreateItemContextMenu adds the share entry but none of
     * the ringtone, notification or alarm entries.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager. It decides between loading through the manager and building directly from
     * resources, and it gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for index 0 to start once both the playlist and the service are available. It is
     * consumed by whichever of the service connection and refreshPlaylistView sees both first, and
     * is always cleared after that check.
     */
    private boolean playFirstPending;
    /**
     * Set while a bindService call is outstanding, so that onStart does not bind a second time
     * before onServiceConnected runs. onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * Phase of the paused-time blink. The blink runnable shows the time view when this is true,
     * then flips it.
     */
    private boolean blinkVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView trackTitleView;
    private View trackInfoView;
    /**
     * Remembers that the refresh animation was asked for before the refresh menu item existed.
     * onCreateOptionsMenu starts the animation once refreshItem is found, and the flag is saved so
     * the request survives recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item. It is only set true on paths where the
     * playlist comes from the playlist manager.
     */
    private boolean needRefresh;
    private boolean retainingConfig;
    private MenuItem refreshItem;
    /**
     * Filled by cacheConnection. The context actions use cacheService directly when it is set and
     * otherwise start AudioCacheService with an intent, so they work with or without a binding.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private boolean serviceBound;
    private AudioService audioService;
    private Playlist playlist;
    /**
     * Created while the activity object is built, so it posts to the main thread. Track-info
     * callbacks use it to move dialog work onto the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * The trackInfo fields are filled by showTrackInfo and read by onPrepareDialog.
     * onSaveInstanceState saves them, so a track-info dialog can be rebuilt with the same text and
     * scroll position after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    boolean showingTrackInfo;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is used once, by
     * the service connection or by refreshPlaylistView, and then reset to -1 so a later refresh
     * does not play it again.
     */
    private int autoPlayTrack = -1;
    /**
     * Reads the AudioCacheService from the binder's serviceRef, then calls preload on the shared
     * cache file before switchTo on this screen's own cache file; both calls run once per
     * connection in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder b = (ServiceBinder)service;
            cacheService = (AudioCacheService) b.serviceRef.get();
            cacheBound = true;
            cacheService.preload("audio_cache.dat");
            cacheService.switchTo("Radio252425_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * On connect it stores the service, refreshes the controls and restarts the pause blink if the
     * service is paused on this list. It then reconciles playlists: a service with no list or an
     * empty one gets the local list, while a service holding the same playlist keeps its own
     * instance, which replaces the local one. A service playing a different list is left alone.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlists are reconciled, so it only updates the controls when the
            // service already holds a list matching the local one.
            updateNowPlaying();

            if (audioService != null) {
                if(isPlaylistPlaying()) {
                    if(audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }

            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if(playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's instance means that index and state changes the
                    // service makes show up directly in this activity and in the adapter, which is
                    // pointed at the same object just below.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track index from the launch intent wins over the play-first request. Both are
                // cleared here, so refreshPlaylistView will not start playback a second time.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if(playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService and serviceBinding keep their values.
            serviceBound = false;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if(this.requestCode != -1 && pendingTrackIndex != -1) {
                    setAudioAsTone(this.requestCode, pendingTrackIndex);
                }
            } else {
                this.requestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony; hasTelephony only returns false when the
            // TelephonyManager reports PHONE_TYPE_NONE.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252425_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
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
        // parentChecker is a static shared by all instances, and the check is made against the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId != R.id.play) {
                if (viewId != R.id.pause) {
                    if (viewId != R.id.stop) {
                        if (viewId == R.id.prev) {
                            // When the service holds this list, the service moves to the previous
                            // track. Otherwise only the local cursor moves and the list is
                            // redrawn, so nothing starts playing. Without any playlist a long
                            // toast is shown.
                            if(isPlaylistPlaying()) {
                                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                                startService(intent);
                            } else if(playlist != null) {
                                playlist.previous();
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            if (viewId == R.id.next) {
                                if(isPlaylistPlaying()) {
                                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                                    startService(intent);
                                } else if(playlist != null) {
                                    playlist.next(Playlist.AdvanceMode.MANUAL);
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                if (viewId == R.id.indicator_shuffle) {
                                    // Toggles: SEQUENTIAL becomes SHUFFLE, and any other value,
                                    // including null, becomes SEQUENTIAL.
                                    if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                                        setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                                    } else {
                                        setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                                    }
                                } else if (viewId == R.id.indicator_repeat) {
                                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS to OFF. A
                                    // missing playlist or repeat mode counts as OFF, so the first
                                    // tap then selects ONE_TRACK; setRepeatMode still updates the
                                    // service and the preference even without a playlist.
                                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                                    switch (repeatMode) {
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
                    } else if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                } else if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (audioService != null) {
                // The service is given this playlist before the play intent so the index refers to
                // this list. The index is the local current index, or 0 without a playlist; for
                // example, with track 4 selected, TRACK_INDEX is 4.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int textId = item.getItemId();

        if (textId != -1) {
            int groupId;

            switch (item.getGroupId()) {
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(textId);

                        if (audioItem != null) {
                            // pendingTrack must be set before showDialog because onPrepareDialog
                            // reads it to start the lookup for that track.
                            pendingTrack = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(textId);

                            if (audioItem != null) {
                                String shareText = getNowPlayingText(audioItem);

                                // If the composed text is empty, the share falls back to a message
                                // naming the app.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                // textId now holds a message resource instead of a position; since
                                // intent stays null, the toast below shows that message.
                                textId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            textId = R.string.error_no_playlist;
                        }

                        if (intent != null) {
                            startActivity(intent);
                        } else {
                            Toast.makeText(this, textId, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 1:
                    // Tone groups 1, 2 and 3 check write-settings access first. With access they
                    // go on to setAudioAsTone; without it they ask the user to open the system
                    // screen, and the flow resumes in onActivityResult with the stored type and
                    // index.
                    if (ringtoneEnabled) {
                        if(canWriteSettings()) {
                            setAudioAsTone(1, textId);
                        } else {
                            requestWriteSettingsPermission(1, textId);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if(canWriteSettings()) {
                            setAudioAsTone(2, textId);
                        } else {
                            requestWriteSettingsPermission(2, textId);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if(canWriteSettings()) {
                            setAudioAsTone(3, textId);
                        } else {
                            requestWriteSettingsPermission(3, textId);
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(textId);

                        // Only downloadable, non-live items are downloaded. The bound cache
                        // service is used directly when available; otherwise AudioCacheService is
                        // started with the DOWNLOAD action, the item URI and AUTOPLAY false.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(textId);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(textId);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Download-then-play: builds a PLAY intent for AudioService carrying
                            // index, player type, playlist id, the manager's action prefix, an
                            // optional title and a nested PendingIntent that reloads the playlist
                            // file. The cache service fires this after the download. Two separate
                            // RequestCodes.next values keep the two PendingIntents from being
                            // merged into one by the platform.
                            groupId = RequestCodes.next();
                            String displayTitle = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", textId);
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);

                            if(playlist != null) {
                                playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", playlist.id);
                            }

                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio252425_PlaylistManager.getActionPrefix());

                            if(displayTitle != null && !displayTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", displayTitle);
                            }

                            Intent loadIntent = Radio252425_PlaylistManager.createLoadIntent(this, "Radio252425_playlist.json");
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            RequestCodes.next(),
                                            loadIntent,
                                            0));

                            // The play PendingIntent is handed to the cache, either directly via
                            // startDownload or as the AUTOPLAY_INTENT extra of a DOWNLOAD intent
                            // with AUTOPLAY true.
                            PendingIntent playPendingIntent = PendingIntent.getService(this,
                                    groupId,
                                    playIntent,
                                    0);

                            if (playPendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri,
                                            false,
                                            true,
                                            playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                textId = R.string.error_unable_to_start_audio_service;
                                Toast.makeText(this, textId, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(textId);

                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.delete(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI",
                                        audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause and stop from the menu only act when the service is playing this
                        // list and the chosen row is its current track; on other rows they do
                        // nothing.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(textId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pause);
                        }
                    }
                    break;
                case 14:
                    playTrack(textId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(textId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(textId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stop);
                        }
                    }
                    break;
                case 18:
                    // For the current track of the shared list, playback stops before the cache
                    // size for its URI is set to 0. For any other track only the size is reset,
                    // which needs the cache service. groupId 1 marks a change so the list is
                    // redrawn, and 0 means nothing happened.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(textId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (cacheService != null) {
                                cacheService.setSize(playlist.getUri(textId), 0);
                            }

                            groupId = 1;
                        } else if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(textId), 0);
                            groupId = 1;
                        } else {
                            groupId = 0;
                        }

                        if (groupId != 0) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252425_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            // The stub is replaced by the radio_controls layout. With NO_ID as the inflated id the
            // new view keeps the id from its layout. If inflation yields nothing the stub is
            // hidden.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The transport buttons live inside the inflated controls, so they can only be found after
        // the stub above has been inflated.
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

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        boolean gettingTrackInfo = false;

        // Restores dialog and refresh state. A saved pendingTrack means a track-info lookup was
        // still running, and gettingTrackInfo records that so the playlist load below asks for no
        // cached age. The last failed stats URL comes back from the "LastBad7Html" key.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrack != null) {
                gettingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();

        // The autoplay extra is only read on a fresh launch, so recreating the activity after
        // rotation does not restart the track.
        if(startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // When the manager is not already loading: an expandable playlist is loaded with a maximum
        // age of 86400000 ms (24 hours), or 0 while a track-info dialog is shown or being fetched.
        // The answer arrives later as a broadcast.
        if(!Radio252425_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio252425_track_types, R.array.Radio252425_track_files);

            if(playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable playlists are built synchronously from the four string arrays. On
                // a fresh instance both playlist and audioService are still null here, so
                // getPlaylistOrder yields SEQUENTIAL.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio252425/radio_playlist_67";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Radio252425_track_files,
                        R.array.Radio252425_track_titles,
                        R.array.Radio252425_track_descriptions,
                        R.array.Radio252425_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();

                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already working, for example after a recreate during a load. The
            // flags are only recomputed on a fresh start, because saved state already restored
            // them. The spinner is shown if an expansion is running, and the result reaches
            // PlaylistManagerReceiver once onStart registers it.
            if(savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio252425_track_types, R.array.Radio252425_track_files);
            }

            if(Radio252425_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColor to take the text color from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        LayoutInflater inflater;
        android.support.v7.app.AlertDialog.Builder builder;
        String message;

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing showingTrackInfo on OK or cancel stops onSaveInstanceState
                            // from bringing the dialog back after a recreate.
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
            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                message = getString(R.string.getting_track_info);
                ((ProgressDialog)dialog).setMessage(message);
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);

            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if(progressPending) {
                startRefreshAnimation();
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

        // Load ads.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if(pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        boolean handled;

        switch (id) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // Share text comes from the service's now-playing text when it has a current track
                // and that text is non-empty and not the no_track string; remote items get their
                // URI appended. Otherwise the local current item is described, and as a last
                // resort the app is named. Example: text "Song" with remote URI u gives
                // listening_to("Song") + " " + u.
                String text = "";
                if(audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null
                            && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if(audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);

                handled = true;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaybackOrder(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaybackOrder(shuffleMode, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if(audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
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
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if(id == DIALOG_SHOW_TRACK_INFO) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView trackInfoTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(trackInfoTitle != null) {
                    trackInfoTitle.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView trackInfoArtist = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if(trackArtist != null && trackArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(trackInfoArtist != null) {
                        trackInfoArtist.setText(trackArtist);
                        trackInfoArtist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(trackInfoArtist != null) {
                        trackInfoArtist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView trackInfoAlbum = (TextView)trackInfoView.findViewById(R.id.album_text);

                if(trackAlbum != null && trackAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(trackInfoAlbum != null) {
                        trackInfoAlbum.setText(trackAlbum);
                        trackInfoAlbum.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(trackInfoAlbum != null) {
                        trackInfoAlbum.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView trackInfoYear = (TextView)trackInfoView.findViewById(R.id.year_text);

                if(trackYear != null && trackYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(trackInfoYear != null) {
                        trackInfoYear.setText(trackYear);
                        trackInfoYear.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(trackInfoYear != null) {
                        trackInfoYear.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView trackInfoShoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if(trackShoutcast != null && trackShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(trackInfoShoutcast != null) {
                        trackInfoShoutcast.setText(trackShoutcast);
                        trackInfoShoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(trackInfoShoutcast != null) {
                        trackInfoShoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView trackInfoDescription = (TextView)trackInfoView.findViewById(R.id.description_text);

                if(trackDescription != null && trackDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(trackInfoDescription != null) {
                        trackInfoDescription.setText(trackDescription);
                        trackInfoDescription.setVisibility(View.VISIBLE);

                        // Scroll it back to where it was.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Posted so the scroll runs after the newly set text has been laid
                            // out, restoring the offset saved in onSaveInstanceState.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                    if(trackInfoDescription != null) {
                        trackInfoDescription.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == DIALOG_GETTING_TRACK_INFO) {
            if(pendingTrack != null) {
                // A local copy is captured by the listeners, so their results always refer to the
                // track they were started for even if the field changes.
                final AudioItem pendingTrack = this.pendingTrack;
                final StreamInfoTask2.DownloadListener2 statsListener = new StreamInfoTask2.DownloadListener2() {
                    @Override
                    public void onStreamStats(StreamStats trackInfo) {
                        showTrackInfo(pendingTrack, trackInfo);
                    }

                    @Override
                    public void onError(String uri, int code) {
                        // An unreachable or unparseable stats page marks the URL as failed, so
                        // the next request for the same stream skips the network.
                        if(code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE) {
                            lastFailedUrl = uri;
                        }
                        pendingTask = null;
                        Radio252425.this.pendingTrack = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Radio252425.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                };
                final TrackInfoListener tagListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        showTrackInfo(pendingTrack, info);
                    }
                };

                // Live streams fetch listener statistics with StreamInfoTask2 unless the URI is
                // the last one that failed, in which case the dialog opens at once with empty
                // stats. Assets are read from a file descriptor by AssetInfoTask, and other files
                // by StreamInfoTask from the URI.
                if(pendingTrack.type.isLiveStream()) {
                    if(isNewUrl(pendingTrack.uri)) {
                        this.pendingTrack = pendingTrack;
                        StreamInfoTask2 task = new StreamInfoTask2(statsListener);
                        pendingTask = task;
                        task.execute(pendingTrack.uri);
                    } else {
                        showTrackInfo(pendingTrack, StreamStats.empty());
                    }
                } else {
                    this.pendingTrack = pendingTrack;

                    if(pendingTrack.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(tagListener);
                        pendingTask = task;
                        try {
                            String assetPath = pendingTrack.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // An asset path is prefixed with the playlist folder when there is
                            // one: folder "music" and URI "a.mp3" open "music/a.mp3".
                            if(assetFolder != null && !"".equals(assetFolder)) {
                                assetPath = assetFolder + "/" + assetPath;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(assetPath);

                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            this.pendingTrack = null;

                            if(mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(pendingTrack, null);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(tagListener);
                        pendingTask = task;
                        task.execute(pendingTrack.uri);
                    }
                }
            } else if(mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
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
        switch(requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        this.requestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus pls = Radio252425_PlaylistManager.readStatus(this);
            if (pls == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(pls == PlaylistStatus.SAVED) {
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastFailedUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerSource = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if(playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252425.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev542436.app514676.Radio252425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev542436.app514676.Radio252425.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev542436.app514676.Radio252425.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev542436.app514676.Radio252425.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Refreshes the controls if the service is already bound; right after a new bindService
        // call audioService may still be null and this does nothing.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        if(playlistExpandable) {
            if (!Radio252425_PlaylistManager.isBusy(this)) {
                savePlaylist();
            }
        }

        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if(blinkHelper != null) {
            blinkHelper.stop();
        }

        if(serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if(backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static boolean defaultEnabled = true;

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service holds this activity's playlist. STATE_CHANGED is
     * parsed with PlaybackState.valueOf, which throws for a missing or unknown state name.
     * Preparing and Playing show the pause button, Stopped resets position and title, and Paused
     * shows the play button and starts the time blink. Each state change redraws the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String stateString, message;

            if(!isPlaylistPlaying()) {
                return;
            }

            if("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
                stateString = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);

                switch(AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);

                        if(blinkHelper != null && timeView != null) {
                            blinkHelper.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    case Stopped:
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayButtons(false);

                        if(blinkHelper != null && timeView != null) {
                            blinkHelper.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if(blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        if(blinkHelper != null && timeView != null) {
                            blinkHelper.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                message = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, a non-empty text is
                // blanked unless the title already reads no_track; for example, status "Song A"
                // plus a stopped service shows "".
                if(message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                }
                setTrackTitle(message);
            } else if("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 and drives both the seek bar, when present, and
                // the time text formatted by TimeFormatter.
                if(seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)) {

            } else if("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
                message = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                if(message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing.
            } else if("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing.
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both swap in the manager's current playlist, keep the repeat mode,
         * take shuffle from getPlaylistOrder, reconcile with the service and redraw. LOADED also
         * saves the list and refreshes the controls; EXPANDED does not save because expandPlaylist
         * asked the manager to save after expanding. NOT_LOADED triggers an expansion, and an
         * ERROR only stops the spinner for ERROR_EXPANDING.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev542436.app514676.Radio252425.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // handToService is computed before `playlist` is replaced, so it compares the
                // service's list with the old local list. Moving this below the assignment changes
                // the result.
                boolean handToService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                Playlist newPlaylist = Radio252425_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Repeat keeps the current list's mode (OFF without one) and shuffle is taken
                    // from getPlaylistOrder, whatever the loaded file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Run before the redraw so the service's current track is already marked in
                    // the new list when the adapter draws it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    savePlaylist();

                    if(handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if(audioService != null) {
                        if(isPlaylistPlaying()) {
                            if(audioService.getState() == AudioService.PlaybackState.Paused) {
                                // If we were showing the track position, show a blinking pause indicator.
                                if(blinkHelper != null) {
                                    blinkHelper.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev542436.app514676.Radio252425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if("com.mivorio.dev542436.app514676.Radio252425.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean handToService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                Playlist newPlaylist = Radio252425_PlaylistManager.getCurrentPlaylist();

                if(newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if(handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if("com.mivorio.dev542436.app514676.Radio252425.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing.
            } else if("com.mivorio.dev542436.app514676.Radio252425.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // The status extra is parsed with PlaylistStatus.valueOf, so it must be one of
                    // that enum's names; a null extra is skipped by the check above.
                    PlaylistStatus pls = PlaylistStatus.valueOf(status);
                    switch(pls) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with the files on disk and with the player's
     * state, and returns whether any entry changed. It reads the activity's playlist and services
     * from the worker thread through its activity field, and checks isCancelled on every item so a
     * cancel from onStop ends the loop early.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio252425 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean cacheChanged = false;

            if(activity.playlist != null && activity.cacheService != null) {
                boolean downloadsEnabled, cachingEnabled;

                cachingEnabled = CacheSettings.isCacheEnabled();
                downloadsEnabled = CacheSettings.isAutoDownloadEnabled();

                if(activity.audioService != null) {
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, currentItem is AudioItem.empty() and
                    // sameList is false, so the state-mirroring block below never runs and any
                    // PLAYING or STREAMING entry is set to STOPPED.
                    AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    for(int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentItem);

                        // Check for changes in the cache.
                        if (activity.cacheService.hasEntry(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.cached) {
                                // A file only counts as present when caching is enabled, the entry
                                // has a non-empty file name and that path exists, so turning
                                // caching off makes every cached entry look missing and clears its
                                // flag.
                                boolean fileExists = cachingEnabled
                                         && activity.cacheService != null
                                         && cacheItem.fileName != null
                                         && cacheItem.fileName.length() > 0
                                         && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();

                                if (!fileExists) {
                                    // File was deleted, etc.
                                    activity.cacheService.setFlag(url, false);
                                    cacheChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = cachingEnabled
                                        && activity.cacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();

                                if (fileExists) {
                                    activity.cacheService.setFlag(url, true);
                                } else {
                                    activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                cacheChanged = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries start downloading only when auto-download is on and
                            // the item is downloadable and not a live stream. Entries still marked
                            // PLAYING or STREAMING that are not the service's current track are
                            // set to STOPPED.
                            if (downloadsEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!sameList || !isCurrentTrack)) {
                                activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                cacheChanged = true;
                            }
                        }

                        // Check for changes in state.
                        if(sameList && isCurrentTrack) {
                            boolean changed = true;

                            if(activity.audioService.isPlaying()) {
                                if(activity.audioService.isStreaming()) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                }
                            } else if(activity.audioService.isPaused()) {
                                activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                            } else {
                                changed = false;
                            }

                            if(changed) {
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only file existence is checked: DOWNLOADED entries
                    // are flagged or reset, and cached entries whose file disappeared lose the
                    // flag. Entries in any other uncached state are skipped.
                    for(int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;

                        if (activity.cacheService.hasEntry(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            boolean fileExists;

                            if (!cacheItem.cached) {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    // Service not bound and file is not downloaded, not downloading, etc.
                                    continue;
                                }

                                // Check to see if the file actually exists or not.
                                fileExists = (cachingEnabled
                                        && activity.cacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());

                                if (fileExists) {
                                    // Cache item is still downloaded.
                                    activity.cacheService.setFlag(url, true);
                                } else {
                                    activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                }

                                cacheChanged = true;
                            } else {
                                // Check to see if the file actually exists or not.
                                fileExists = (cachingEnabled
                                         && activity.cacheService != null
                                         && cacheItem.fileName != null
                                         && cacheItem.fileName.length() > 0
                                         && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());

                                if (fileExists) {
                                    // Cache item has not changed.
                                } else {
                                    // File was deleted, etc.
                                    activity.cacheService.setFlag(url, false);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return cacheChanged;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            if(!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * -1 means no color was given: the text color comes from the toolbar theme, and if that theme
     * attribute is missing titleColor keeps its previous value. The secondary color starts equal
     * to the title color and is replaced by the theme's accent when the theme exists. Play, pause
     * and stop are tinted with SRC_IN, and the title and time texts take titleColor.
     */
    private void applyThemeColor(int textColor) {
        if (textColor == -1) {
            // None given.
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                // Get suggested text color to go with the toolbar.
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                titleColor = textColor;
            }
        } else {
            // The caller specified the color.
            titleColor = textColor;
        }

        // Secondary (by default, same as title).
        secondaryColor = titleColor;

        int secondaryTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (secondaryTheme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, secondaryTheme), titleColor);
        }

        ImageView iv = (ImageView)findViewById(R.id.play);
        if(iv != null) {
            iv.setColorFilter(titleColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if(iv != null) {
            iv.setColorFilter(titleColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if(tv != null) {
            tv.setTextColor(titleColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if(tv != null) {
            tv.setTextColor(titleColor);
        }
        iv = (ImageView)findViewById(R.id.stop);
        if(iv != null) {
            iv.setColorFilter(titleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stores the pending type and index first, because the permission answer arrives later in a
     * callback. Without storage permission it either shows a rationale dialog, whose OK requests
     * the permission, or requests it directly, in both cases with the type as request code. With
     * permission the type is mapped to the RingtoneManager constant, the tone is set and the
     * pending fields are cleared.
     */
    private void setAudioAsTone(int type, int index) {
        requestCode = type;
        pendingTrackIndex = index;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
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
                                switch(which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        ActivityCompat.requestPermissions(Radio252425.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                requestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        // Declining the rationale drops the pending request;
                                        // cancelling with back does the same through the cancel
                                        // listener below.
                                        requestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                requestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            switch(type) {
                case 1: {
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            requestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the fixed playlist file, passing maxAge in milliseconds.
     * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent load = new Intent("com.mivorio.dev542436.app514676.Radio252425.PlaylistManager.action.LOAD",
                null,
                this,
                Radio252425_PlaylistManager.class);
        load.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252425_playlist.json");
        load.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(load);
    }

    /**
     * Clears the lookup state at once, then posts the dialog work to the main thread. For real
     * stream stats the title becomes the item title and song title with a blank line between, for
     * example "Jazz FM", "", "Blue", and the stream section lists online status, current and
     * unique listeners, peak, maximum and bitrate.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo info) {
        final StreamStats trackInfo = info instanceof StreamStats ? (StreamStats) info : null;
        pendingTask = null;
        pendingTrack = null;

        if(mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String description = "";

                    // StreamStats.empty() is compared by identity and treated like null: only the
                    // item's title is shown and the stream status text stays empty.
                    if(trackInfo != null && trackInfo != StreamStats.empty()) {
                        String newLine = System.getProperty("line.separator");

                        if(trackInfo.getSongTitle().length() > 0) {
                            description = audioItem.title + newLine + newLine + trackInfo.getSongTitle();
                        } else {
                            description = audioItem.title;
                        }
                        trackTitle = description;

                        // Any status other than 0 is reported as online.
                        description = getString(trackInfo.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        description += newLine;
                        description += getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners,
                                trackInfo.uniqueListeners);
                        description += newLine;
                        description += getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners);
                        description += newLine;
                        description += getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners);
                        description += newLine;
                        description += getString(R.string.metadata_bitrate,
                                trackInfo.bitrate);
                        trackShoutcast = description;
                    } else {
                        trackTitle = audioItem.title;
                        trackShoutcast = description;
                    }

                    // Artist, album and year come from a file's tags; a stream has none, so
                    // onPrepareDialog hides those sections.
                    trackArtist = info != null ? info.artist : "";
                    trackAlbum = info != null ? info.album : "";
                    trackYear = info != null ? info.year : "";
                    trackDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * The same click listener handles both buttons, so it must switch on which; the cancel
     * listener covers back and touches outside the dialog, which neither button reports.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The playing flag is forced off unless the service holds this list, so another list's
     * playback never shows the pause button here. Play and pause are mutually exclusive: playing
     * shows only pause, and anything else shows only play.
     */
    private void updatePlayButtons(boolean playing) {
        playing = playing && isPlaylistPlaying();

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Written from the stats error callback and read by isNewUrl; it is saved under "LastBad7Html"
     * so a failing stream is not queried again after a recreate.
     */
    volatile String lastFailedUrl;
    /**
     * A null URL counts as not new, so a live item without a URI opens the info dialog with empty
     * stats instead of starting a lookup.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Stores the pending type and index, then offers the system write-settings screen for this
     * package with request code 50, whose answer arrives in onActivityResult. Declining or
     * cancelling clears the pending fields.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        requestCode = type;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                requestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        requestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One Toast is created and reused, so rapid messages replace its text instead of queueing
     * separate toasts. Null or empty messages are ignored, which is why the options-menu callers
     * that pass null show nothing.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Updates the local playlist and the service's playlist, which may be the same object, and
     * stores the mode name under PLAYLIST_MODE. commit writes synchronously, so the value is on
     * disk before the toast.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode order, String message) {
        if(playlist != null) {
            playlist.shuffleMode = order;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = order;
        }

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        showToast(message);
    }

    /**
     * Sets the mode on the service, on the local playlist and under REPEAT_MODE in the same
     * preferences file as the shuffle order.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if(playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        showToast(message);
    }

    /**
     * True when the bound service holds the same playlist as this activity, whether it is playing,
     * paused or stopped. Most UI updates and broadcast handling are gated on it so that another
     * screen's playback does not change these controls.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }


    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    AudioItem pendingTrack;
    private TrackInfoLoader cacheLoader;
    TrackInfoTask pendingTask;

    /**
     * Builds the share text: the title followed by whichever of artist, album and year are
     * non-empty, in parentheses and separated by commas, then the URI for remote items. Examples:
     * title "A", artist "B", year "1999" gives "A (B, 1999)"; album "C" alone gives "A (C)".
     * Without a title the URI is used, and the result is always wrapped in listening_to.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String metadataTitle = "";
        if(audioItem != null) {
            if(audioItem.title != null && audioItem.title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0,
                        hasAlbum = album != null && album.length() > 0,
                        hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear) {
                    metadataTitle = audioItem.title;
                    metadataTitle += " (";
                    if(hasArtist) {
                        metadataTitle += artist;
                        if(hasAlbum) {
                            metadataTitle += ", " + album;
                        }
                        if(hasYear) {
                            metadataTitle += ", " + year;
                        }
                    } else if(hasAlbum) {
                        metadataTitle += album;
                        if(hasYear) {
                            metadataTitle += ", " + year;
                        }
                    } else if(hasYear) {
                        metadataTitle += year;
                    }

                    metadataTitle += ")";
                } else {
                    metadataTitle = audioItem.title;
                }

                if(audioItem.isRemote()) {
                    if(metadataTitle.length() > 0) {
                        metadataTitle += " ";
                    }

                    metadataTitle += audioItem.uri;
                }
            } else if(audioItem.uri != null && audioItem.uri.length() > 0){
                metadataTitle = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, metadataTitle);
    }

    /**
     * Named preferences file for shuffle and repeat, separate from the activity-private file used
     * by getPreferences for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode order = null;

        // The order comes from the local playlist, then the service, then defaults to sequential.
        if(order == null) {
            if(playlist != null) {
                order = playlist.shuffleMode;
            } else if(audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * Scrolls to the saved first row, or row 0 when nothing was saved; called after the adapter is
     * set so the position refers to the new rows.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Uses the first fully visible row; -1, for example with an empty list, is stored as 0. When a
     * playlist exists, its player state name and current index are stored with it in a single
     * commit.
     */
    private void saveListPosition() {
        if(layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if(listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if(editor != null) {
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
     * Before Android M there is no write-settings permission to ask for, so access counts as
     * granted.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!Settings.System.canWrite(this)) {
                result = false;
            }
        }

        return result;
    }
    /**
     * Telephony is assumed present unless the TelephonyManager reports PHONE_TYPE_NONE; a missing
     * manager also counts as present.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }

        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and telephony present for a ringtone. Each failure shows its own toast; only when all pass
     * is SetRingtoneService started with the item, the playlist folder and the ringtone type.
     */
    private void startSetRingtone(int index, int ringtoneType) {
        if(isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (audioItem != null) {
                    if(audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by this screen have a name, and any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;

        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(id);
    }

    /**
     * Evaluates to "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Records the text in statusText first, so saved state and the no_track comparisons see it
     * even when the title view cannot be found.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist playlist) {
        if(audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                // The receiver passes this.playlist as the argument, so this compares the
                // service's list with the new local one. If they differ and do not describe the
                // same playlist, the method returns and the service keeps its own list. Otherwise
                // the service's current track is looked up in the new list.
                if(!servicePlaylist.equals(this.playlist)) {
                    if(!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int playlistPosition = servicePlaylist.getCurrentIndex();
                    // The service list's index is kept when it points at the service's current
                    // item. Otherwise the item is looked up in the new list, first by item and
                    // then by URI; for example, a current track found at 7 selects index 7. A
                    // result of -1 is applied only if isValidIndex accepts it.
                    if(playlistPosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(playlistPosition), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if(item != null) {
                            playlistPosition = playlist.indexOf(item);
                            if(playlistPosition == -1) {
                                // Fall back to looking the track up by URL.
                                playlistPosition = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            playlistPosition = -1;
                        }
                    }
                    if(playlist.isValidIndex(playlistPosition)) {
                        playlist.setCurrentIndex(playlistPosition);
                    }
                }

                // The player state is copied from the service whenever it holds a list, including
                // the case where that list equals the local one.
                playlist.playerState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Each tick flips the time view between visible and invisible. A paused state starts the
     * timer; preparing, stopped and playing stop it and force the time visible.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(timeView != null) {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Acts only when the service holds this list. The title is rewritten only when trackTitleView
     * has been cleared, by onStop or playTrack. A position of -1 shows "0:00", and while playing a
     * single progress update is scheduled 1000 ms later after removing any earlier one.
     */
    private void updateNowPlaying() {
        if(audioService != null) {
            if(isPlaylistPlaying()) {
                String text;

                if(audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    if(seekPosition != -1) {
                        text = TimeFormatter.format(seekPosition);
                    } else {
                        text = "0:00";
                    }

                    // setTimeText looks up timeView when it is missing, so it must run before the
                    // null check below for the first progress update to be scheduled.
                    setTimeText(text);

                    if(audioService.isPlaying()) {
                        if(timeView != null) {
                            timeView.removeCallbacks(progressUpdater);
                            timeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }

                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist is published through the manager's static setCurrentPlaylist before the SAVE
     * intent is sent, so the service saves this list under the same file name that loadPlaylist
     * reads.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev542436.app514676.Radio252425.PlaylistManager.action.SAVE",
                null,
                this,
                Radio252425_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME",
                "Radio252425_playlist.json");
        Radio252425_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Reschedules itself every 1000 ms while the service is playing and stops once it is not. It
     * posts through the seek bar when one exists and through the time view otherwise. A position
     * of -1 sets the bar to -1 and shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if(seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void setTimeText(String time) {
        if(timeView == null) {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if(timeView != null) {
            timeView.setText(time);
        }
    }

    /**
     * Seeds the manager with an empty playlist built to carry the name, load mode, shuffle, repeat
     * and owner class, then asks it to expand the four resource arrays and save the result to the
     * playlist file. The answer arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and both stop
     * the spinner started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev542436.app514676.Radio252425.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio252425_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio252425/radio_playlist_67";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio252425_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252425_track_files);
        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252425_track_titles);
        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252425_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252425_track_types);

        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME",
                "Radio252425_playlist.json");
        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Without a refresh item yet, progressPending stays true so onCreateOptionsMenu can start the
     * animation later; once it is expanded the request is cleared.
     */
    private void startRefreshAnimation() {
        progressPending = true;

        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
    }

    private void stopRefreshAnimation() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * The first call creates the adapter with this activity as click and menu listener and the
     * radio row layout; later calls swap in the new playlist. After the scroll position is
     * restored, a pending autoplay runs only if the service is stopped, or paused on another list
     * (&& binds tighter than ||). The request is cleared even when it does not play, for example
     * while another list is playing.
     */
    private void refreshPlaylistView() {
        if(recyclerView == null) {
            return;
        }

        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252425)
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstPending = false;
            } else if(playFirstPending) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
                playFirstPending = false;
            }
        }
    }

    /**
     * The local index is set even when nothing plays. The item is read through the adapter's
     * playlist, and the service receives this list and a PLAY intent with the index. Clearing
     * trackTitleView makes updateNowPlaying rewrite the title. If the service is not bound yet the
     * same intent is used to bind, and the controls refresh once onServiceConnected runs.
     */
    private void playTrack(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if(audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;

            if(!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }
}
