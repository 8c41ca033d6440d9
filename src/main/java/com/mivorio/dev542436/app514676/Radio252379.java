/*
 * Shows a list of radio tracks and drives a separately running AudioService, so that tapping a
 * row, the play, pause and stop buttons, or a context menu entry turns into intents sent to that
 * service. The playlist is either built in memory from resource arrays or, when the track types
 * make it expandable, loaded and expanded by Radio252379_PlaylistManager, whose results come back
 * as local broadcasts. The service is bound in onStart and unbound in onStop, and the three
 * broadcast receivers are registered and removed in the same pair; on connection the activity and
 * service agree on one shared Playlist object. Track details go through two managed dialogs: a
 * progress dialog that starts a background fetch, and a details dialog that is filled from fields
 * kept across recreation. Setting a track as ringtone, notification or alarm sound first passes a
 * write-settings check and a storage permission check, and only then starts SetRingtoneService.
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

public class Radio252379 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Track whose details are being fetched. The track info menu entry sets it before
     * showDialog(3), onPrepareDialog reads it to start the fetch, and showTrackInfo, fetch errors,
     * cancelling the progress dialog and onDestroy clear it. It is saved under "GettingTrackInfo",
     * so a fetch that was under way starts again after the activity is recreated.
     */
    AudioItem pendingItem;
    /**
     * Background task filling in track details; kept so that cancelling the progress dialog or
     * destroying the activity can cancel it, and set back to null once a result or error arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True from the moment showTrackInfo opens the details dialog until OK or cancel closes it;
     * onPrepareDialog only fills that dialog while this is set, and it is saved so a rotated
     * activity shows the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the details dialog's scroll view. onSaveInstanceState reads it
     * from the view, onPrepareDialog scrolls back to it, and showTrackInfo resets it to 0 for each
     * new track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the details dialog's content. They live in fields rather than in
     * the dialog so they can be written to the saved state bundle and shown again after
     * recreation; an empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored, and compared with the no_track string to decide whether a stopped player
     * should blank the title.
     */
    private String statusText;
    /**
     * Uri of the last live stream whose stats fetch failed or came back empty. isNewLastBad
     * compares against it so the same stream is not fetched again and gets empty stats at once. It
     * is volatile so a write made on any thread is seen by the next read.
     */
    volatile String lastBadHtml;
    /**
     * -1 means not read yet; onCreate fills it from AppInfo.getAccentColor, and the share fallback
     * passes it to AppInfo.getAppName.
     */
    int defaultAccentColor = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    private Playlist playlist;
    /**
     * When true, track 0 is played as soon as both the service and the playlist are ready; it is
     * cleared after one use so the start happens once. onCreate always sets it false.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. setupAdapter
     * or the service connection uses it once and then resets it to -1, whichever of them runs with
     * both a service and a playlist present.
     */
    private int autoPlayTrack = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    private int rotation = -1;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Which sound is waiting for a permission: 1 ringtone, 2 notification, 3 alarm, or -1 when
     * nothing waits. With pendingTrackIndex it carries the request across the settings screen and
     * the permission prompt; every ending path, granted or not, resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private AudioServiceReceiver audioReceiver;
    /**
     * Non-null only between a service connection and onDestroy; most playback actions check it and
     * do nothing when it is null.
     */
    private AudioService audioService;
    /**
     * serviceBound records a completed connection, while serviceBinding is set as soon as
     * bindService is called, so onStart does not bind a second time while a bind is still pending;
     * onStop clears both.
     */
    private boolean serviceBound;
    /**
     * When the cache service is connected its methods are called directly; otherwise download and
     * delete requests are sent as intents that start it.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private TrackInfoLoader cacheClient;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled in onStop so a scan does not keep running after the activity stops.
     */
    private CacheStateTask cacheStateTask;
    private int controlsBackgroundColor;
    /**
     * True when the playlist comes from Radio252379_PlaylistManager rather than straight from
     * resources; it decides whether onStop saves the list and whether onRestart reloads or
     * refreshes it.
     */
    private boolean playlistIsExpandable;
    /**
     * The refresh action item, whose expanded action view serves as the progress indicator; null
     * until the options menu is built, and null when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
     * applies it once the item is available, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set only when the playlist is expandable.
     */
    private boolean needRefreshAction;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so a new shuffle or repeat message replaces the previous one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;
    private int textColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private boolean serviceBinding = false;
    /**
     * Feature switches: ringtone, notification and alarm entries are off and share is on. Each
     * gates both the context menu entry and its handler, so an entry cannot act even if its group
     * id arrives.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped on each blink tick so the current time view alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so work posted to it from listeners and tasks runs on the thread
     * that created the activity and may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * While playback of this playlist is paused the timer runs this body repeatedly, blinking the
     * elapsed time. Every path that stops the timer sets the view visible again, so it never stays
     * hidden.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private LocalBroadcastManager broadcastManager;

    /**
     * Runs when the bind started in onStart or playTrack completes. It shows the service's current
     * title and time, reconciles which Playlist object both sides use, and then starts any pending
     * auto-play. The order matters: playTrack needs audioService set and the playlist agreed
     * before it sends the play intent.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            // The binder hands over the service through serviceRef, and the result may be null,
            // which is why each later step checks audioService.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Done first so the title, time and button state reflect the service as soon as the
            // connection exists.
            updateUiFromService();

            // If the service is already paused on this playlist, the elapsed time starts blinking
            // at once rather than waiting for a new state broadcast.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            // the service may already hold its own copy of this playlist; if so, use that one
            if (playlist != null && audioService != null) {
                // Three cases follow. If the service holds a non-empty playlist with the same
                // identity, the activity adopts the service's object so both share one current
                // index and state. If the service holds nothing or an empty list, it gets this
                // one. If it holds a different non-empty playlist, neither side changes and the
                // service keeps playing its own list.
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist != null && oldPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(oldPlaylist)) {
                        playlist = oldPlaylist;

                        // Each time a playlist is handed over or adopted, the player type is set
                        // to 3 and auto-play is turned off before anything else is sent to the
                        // service.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // update the list view's playlist reference so it matches the service's
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                } else {
                    // give the service this playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit index from the launching intent wins over the generic pending flag;
                // both are cleared afterwards so the track starts only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, "audio_cache.dat" is preloaded first and then the service
     * switches to this activity's own "Radio252379_cache.dat"; on disconnect cacheClient is
     * dropped with the connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.preload("audio_cache.dat");
            audioCacheService.switchTo("Radio252379_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheClient = null;
        }
    };

    /**
     * Builds the share text. Example: title "Song", artist "A", album "C" gives "Song (A, C)". A
     * web-URL track then gets " " and its uri appended. Without a title, the uri alone is used.
     */
    private String buildNowPlayingText(AudioItem track) {
        // Starts empty, so a null track, or a track without title and uri, still returns the
        // listening_to string formatted around "".
        String nowPlayingText = "";

        if (track != null) {
            String title = track.title;

            if (title != null && title.length() > 0) {
                String artist = track.artist, year = track.year, album = track.album;
                boolean hasArtist = artist != null && artist.length() > 0, hasYear =
                        year != null && year.length() > 0, hasAlbum = album != null &&
                        album.length() > 0;

                // Parts are joined with ", " in the order artist, year, album, skipping empty
                // ones. For example, with no artist, year "1999" and album "C", the title "Song"
                // becomes "Song (1999, C)"; with only an artist "A" it becomes "Song (A)".
                if (hasArtist || hasYear || hasAlbum) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            title += ", " + year;
                        }

                        if (hasAlbum) {
                            title += ", " + album;
                        }
                    } else if (hasYear) {
                        title += year;

                        if (hasAlbum) {
                            title += ", " + album;
                        }
                    } else if (hasAlbum) {
                        title += album;
                    }

                    title += ")";
                }

                // Remote tracks get their uri after a space, e.g. "Song (A)" becomes "Song (A) "
                // plus the uri.
                if (track.isRemote()) {
                    title = title.length() > 0 ? (title + " ") : title;
                    title += track.uri;
                }

                nowPlayingText = title;
            } else {
                // Without a title no metadata is used at all; the uri stands alone, and a null or
                // empty uri leaves the text empty.
                String fileName = track.uri;

                if (fileName != null && fileName.length() > 0) {
                    nowPlayingText = track.uri;
                }
            }
        }

        // Every result passes through the listening_to format string, even when the text is empty.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * A negative index, such as the -1 a list reports for a row no longer bound to a position, is
     * ignored; otherwise the row's track is played.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string-array resource instead of being
        // listed in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252379_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Encodes the action in the menu item's group id and the track index in its item id, which
     * onContextItemSelected decodes: group 6 is track info, 1 ringtone, 2 notification sound, 3
     * alarm sound, 4 share. A null playlist or an invalid index adds nothing at all. The header
     * uses the track title, or a generic title when the slot holds no item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasPhone()) {
                    // only add the ringtone menu item if ringtones are enabled and the device
                    // is a phone
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index set when the menu was built; an id of -1 is passed
        // to the superclass instead of being treated as a track.
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id chooses the action. Groups 1 to 4 and 6 match onCreateItemContextMenu; 11
        // to 19 cover download and play, download, cancel download, stream, pause, stop, remove
        // and delete download.
        int contextFunction = item.getGroupId();

        switch (contextFunction) {
            case 6: {
                // track info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);

                    if (trackItem != null) {
                        // pendingItem must be set before showDialog(3), because onPrepareDialog
                        // for the progress dialog reads it to decide which fetch to start.
                        pendingItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            }

            case 1: {
                // set ringtone
                if (!ringtoneEnabled) {
                    break;
                }

                // Each sound type needs two grants in turn: the system write-settings grant
                // checked here, then the storage permission inside checkPermissionAndSet. The type
                // number 1, 2 or 3 also becomes the permission request code.
                if (canWriteSettings()) {
                    checkPermissionAndSet(1, trackIndex);
                } else {
                    requestWriteSettingsPermission(1, trackIndex);
                }
                break;
            }

            case 2: {
                // set notification sound
                if (!notificationEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    checkPermissionAndSet(2, trackIndex);
                } else {
                    requestWriteSettingsPermission(2, trackIndex);
                }
                break;
            }
            case 3: {
                // set alarm sound
                if (!alarmEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    checkPermissionAndSet(3, trackIndex);
                } else {
                    requestWriteSettingsPermission(3, trackIndex);
                }
                break;
            }
            case 4: {
                // share
                if (!shareEnabled) {
                    break;
                }

                Intent shareIntent = null;

                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);

                    if (track != null) {
                        String shareText = buildNowPlayingText(track);

                        // Falls back to the app name if the formatted share text came out empty.
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, defaultAccentColor));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            }
            // Builds an AudioService PLAY intent for this track and wraps it in a PendingIntent
            // that the cache service fires once the download ends. A second PendingIntent, which
            // reloads the playlist file, travels inside the play intent so the player can restore
            // the list if it is not loaded. Each PendingIntent gets its own RequestCodes.next()
            // value, so the system does not treat the two as one.
            case 11: {
                // download now and play
                Intent intent;

                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);

                    if (track != null) {
                        // Only downloadable tracks that are not live streams are offered to the
                        // cache; a live stream or a plain local track is left untouched.
                        if (track.isDownloadable() && !track.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String trackTitle = track.title;

                            intent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);

                            if (currentPlaylist != null) {
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }

                            intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio252379_PlaylistManager.getActionPrefix());

                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", trackTitle);
                            }

                            // set up a pending intent that the media player service can use to
                            // load the playlist again if it's not loaded when we start it
                            Intent loadIntent = Radio252379_PlaylistManager.createLoadIntent(this,
                                                                                      "Radio252379_playlist.json");
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(),
                                    loadIntent, 0);

                            intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT",
                                    pendingLoadIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, intent, 0);

                            if (pendingIntent != null) {
                                // A connected cache service is told directly; otherwise the
                                // DOWNLOAD intent starts it with the uri, auto-play set true and
                                // the play PendingIntent, so playback still follows the download.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(track.uri, false, true, pendingIntent);
                                } else {
                                    // start the cache service to download this track and then
                                    // play it
                                    intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI",
                                            track.uri);
                                    intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);

                                    intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT",
                                            pendingIntent);

                                    startService(intent);
                                }

                                // Runs only when the PendingIntent was created, so a failed setup
                                // shows the error toast without these calls.
                                eventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            case 12: {
                // download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);

                    if (track != null) {
                        // Same eligibility rule as download and play, but with auto-play false and
                        // no play intent, so the file is only cached.
                        if (track.isDownloadable() && !track.type.isLiveStream()) {
                            Intent intent;

                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }
            case 13: {
                // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both stream the track through playTrack, the same path as tapping
            // the row.
            case 14:
            case 15: {
                // stream
                playTrack(trackIndex);
                eventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // pause
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        Intent intent;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {
                // stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        Intent intent;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 18: {
                // remove
                if (audioService != null && playlist != null) {
                    boolean result = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(trackIndex), 0);
                        }
                        result = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getUri(trackIndex), 0);
                        result = true;
                    }

                    if (result) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // delete download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);

                    if (track != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", track.uri);

                            startService(intent);
                        } else {
                            audioCacheService.delete(track.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Returning true tells the framework the selection was handled and stops further dispatch.
        return true;
    }

    /**
     * Creates the two managed dialogs once; later shows go through onPrepareDialog. Dialog 2 shows
     * track details, and its inflated view is kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach its children. Dialog 3 is an indeterminate progress dialog
     * shown while details load.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        LayoutInflater inflater;
        Dialog dialog = null;
        switch (id) {
            case 2:
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both OK and cancel clear showingTrackInfo so the details dialog is
                            // not reopened after the next recreation.
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling while a fetch runs cancels the task and clears pendingItem;
                // removeDialog(3) discards the managed dialog so the next show creates a new one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;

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

    /**
     * Runs on every showDialog, including re-shows after recreation, which is why it both fills
     * dialog 2 from the saved fields and starts the fetch for dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section (artist, album, year, the trackInfoShoutcast block and description) has a
        // heading, a divider line and a text view; all three are hidden when the value is null or
        // empty and shown otherwise. Missing views are skipped one by one.
        if (id == 2 && showingTrackInfo && trackInfoView != null) {
            TextView text = (TextView) trackInfoView
                    .findViewById(R.id.title_text);
            if (text != null) {
                // An empty or null title is shown as the track_has_no_title string instead of a
                // blank line.
                if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                    text.setText(getString(R.string.track_has_no_title));
                } else {
                    text.setText(trackInfoTitle);
                }
            }
            View artistHeading = trackInfoView
                    .findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            text = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (text != null)
                    text.setVisibility(View.GONE);
            } else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (text != null)
                    text.setVisibility(View.GONE);
            } else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() == 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (text != null)
                    text.setVisibility(View.GONE);
            } else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            }

            View shoutcastHeading = trackInfoView
                    .findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView
                    .findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (text != null)
                    text.setVisibility(View.GONE);
            } else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            }

            View descriptionHeading = trackInfoView
                    .findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView
                    .findViewById(R.id.description_line);
            text = (TextView) trackInfoView
                    .findViewById(R.id.description_text);
            if (trackInfoDescription == null
                    || trackInfoDescription.length() == 0) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (text != null)
                    text.setVisibility(View.GONE);
            } else {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the new text has been laid out;
                    // scrolling before that would land on a shorter view.
                    final ScrollView scrollView = (ScrollView) trackInfoView
                            .findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Three paths: a live stream fetches stream stats with StreamInfoTask2; an asset track
            // reads its file descriptor with AssetInfoTask; any other track fetches by uri with
            // StreamInfoTask. Every path ends in showTrackInfo or in an error toast.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose uri equals lastBadHtml is not fetched again; it goes straight
                    // to showTrackInfo with empty stats, which still shows title and description.
                    if (isNewLastBad(item.uri)) {
                        pendingItem = item;

                        StreamInfoTask2.DownloadListener2 listener;

                        listener = new StreamInfoTask2.DownloadListener2() {
                            @Override
                            public void onStreamStats(StreamStats streamStats) {
                                onResult(item, streamStats);
                            }

                            @Override
                            public void onError(String uri, int code) {
                                // Only IO and parse errors mark the uri as bad; other error codes
                                // show the toast but allow a later retry.
                                if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE)
                                    lastBadHtml = uri;
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                                Toast.makeText(Radio252379.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }

                            private void onResult(AudioItem track, StreamStats streamStats) {
                                // A null or empty result also marks the uri bad, yet is still
                                // passed on so the dialog shows what it can.
                                if (streamStats == null || streamStats == StreamStats.empty()) {
                                    lastBadHtml = item.uri;
                                }

                                showTrackInfo(track, streamStats);
                            }
                        };

                        StreamInfoTask2 task = new StreamInfoTask2(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamStats.empty());
                    }
                } else {
                    pendingItem = item;

                    TrackInfoListener listener;

                    listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(item, info);
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String assetName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // The playlist folder is prefixed to the asset name, e.g. folder
                            // "radio" and uri "a.mp3" open "radio/a.mp3"; a null or empty folder
                            // leaves the uri as is.
                            if (folder != null && !"".equals(folder)) {
                                assetName = folder + "/" + assetName;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            task.execute(afd);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        Toast.makeText(Radio252379.this,
                                                R.string.error_track_info_not_available,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so only the not-available toast
                // is posted.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(Radio252379.this,
                                    R.string.error_track_info_not_available,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Receives both plain track info and stream stats; only a StreamStats instance yields the
     * listener, bitrate and status lines. Task state is cleared at once, while the dialog work is
     * posted to the handler so it runs on the activity's thread whichever thread the listener
     * used. The posted step removes the progress dialog, fills the trackInfo fields and opens the
     * details dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        final StreamStats streamStats = info instanceof StreamStats ? (StreamStats) info : null;
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    String description;

                    removeDialog(3);

                    // Empty stats are detected by identity with StreamStats.empty(), the same
                    // instance the failure paths pass in.
                    if (streamStats == null || streamStats == StreamStats.empty()) {
                        trackInfoTitle = item.title;
                        description = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");

                        // A known song title goes below the track title after a blank line, e.g.
                        // "Station", a blank line, then "Song".
                        if (streamStats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator +
                                    streamStats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds five lines: online or offline from a nonzero status, current and
                        // unique listeners, peak, maximum and bitrate, joined with the platform
                        // line separator.
                        description = getString(streamStats.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + lineSeparator + getString(
                            R.string.metadata_current_listeners, streamStats.currentListeners,
                            streamStats.uniqueListeners)
                            + lineSeparator +
                            getString(R.string.metadata_peak_listeners,
                                streamStats.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners,
                                streamStats.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate,
                                streamStats.bitrate);
                    }

                    trackInfoShoutcast = description;

                    // Null info gives empty artist, album and year, which onPrepareDialog then
                    // hides.
                    trackInfoArtist = info != null ? info.artist : "";
                    trackInfoAlbum = info != null ? info.album : "";
                    trackInfoYear = info != null ? info.year : "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewLastBad(item.uri);
                }
            });
        }
    }

    /**
     * The mode is written to the activity's playlist and to the service's playlist, which may be
     * the same object, then stored by name under "PLAYLIST_MODE". A null or empty message shows no
     * toast, which is how the options menu entries call it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        Playlist shufflePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        if (audioService != null) {
            shufflePlaylist = audioService.getPlaylist();
        }

        if (shufflePlaylist != null) {
            shufflePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the value is on disk before the toast appears.
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The service is told through setRepeatMode, while the local playlist's field is set directly;
     * the mode name is stored under "REPEAT_MODE" in the same preference file as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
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

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Empty or null messages are dropped. The toast is created once with empty text and reused, so
     * calling setText then show replaces any message still visible.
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
     * A primaryColor of -1 means take the text color from the toolbar theme; a theme id of 0 then
     * leaves textColor at its previous value. secondaryColor starts as textColor and becomes the
     * theme's accent when a toolbar theme exists. Play, pause and stop icons are tinted with
     * SRC_IN, which keeps each icon's shape and paints it in textColor.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            textColor = primaryColor;
        }

        secondaryColor = textColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    textColor);
        }

        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(textColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(textColor);
        }

        img = (ImageView) findViewById(R.id.stop);
        if (img != null) {
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Takes a RingtoneManager type constant (1 ringtone, 2 notification, 4 alarm). The checks run
     * in order: mounted external storage, a playlist, a valid index with an item, not a live
     * stream, and for a ringtone a device with a phone. Only when all pass does SetRingtoneService
     * start with the item, the playlist folder and the type; each failure gets its own toast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // check for external storage
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasPhone = hasPhone();

                        // A device without a phone can still set notification and alarm sounds;
                        // only type 1, the ringtone, is refused there.
                        if (hasPhone || ringtoneType != 1) {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra(
                                    "com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            setRingtoneIntent.putExtra(
                                    "com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            setRingtoneIntent.putExtra(
                                    "com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and cached, so calls made before the controls exist simply do
     * nothing.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists yet, so the text can still be saved
        // and restored.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * False when either the service or the playlist is missing; otherwise the playlists are
     * compared by identity through isSamePlaylist, not by object.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;

        if (audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return result;
    }

    /**
     * Below Android M the write-settings grant does not exist, so it counts as granted.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhone() {
        boolean result = true;
        TelephonyManager telManager;

        telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telManager != null && telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }

        return result;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps the RingtoneManager constants 1, 2 and 4 to display names for toasts; any other value
     * throws IllegalArgumentException. setRingtone only receives those three from its callers.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int id = 0;

        switch (ringtoneType) {
            case 1:
                // ringtone
                id = R.string.ringtone;
                break;

            case 2:
                // notification
                id = R.string.notification_sound;
                break;

            case 4:
                // alarm
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(id);
    }

    /**
     * Order matters: the index is stored on the playlist first, so it is kept even when the method
     * returns early for a missing item or service. Then the service gets the playlist and a PLAY
     * intent with the index. Nulling trackTitleView makes the next updateUiFromService take the
     * title from the service. If no connection exists the same intent is used to bind, otherwise
     * the UI is refreshed right away.
     */
    private void playTrack(int trackIndex) {
        Intent intent;

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            // The item comes from the adapter, so an index outside the shown list yields null and
            // nothing is sent.
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if (item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        // null this so we don't use it for anything until we get the new track
        // from the player service
        trackTitleView = null;

        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateUiFromService();
        }
    }

    /**
     * Returns "radio_event", built by lower-casing "Radio".
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Registers a playlist descriptor with the manager through its static setCurrentPlaylist, then
     * starts an EXPAND request that carries the resource arrays and the file name and asks for a
     * save after expanding. The result arrives as a PLAYLIST_EXPANDED broadcast; meanwhile the
     * refresh progress is shown.
     */
    private void refreshPlaylist() {
        Intent refreshIntent = new Intent("com.mivorio.dev542436.app514676.Radio252379.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio252379_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.name = "Radio252379/radio_playlist_38";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio252379_PlaylistManager.setCurrentPlaylist(builder.build());

        refreshIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio252379_track_files);
        refreshIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio252379_track_titles);
        refreshIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio252379_track_descriptions);
        refreshIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio252379_track_types);
        refreshIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME",
                "Radio252379_playlist.json");
        refreshIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(refreshIntent);

        showRefresh();
    }

    /**
     * Creates the adapter the first time and only swaps its playlist afterwards, then restores the
     * saved scroll. Auto-play only happens when the service is idle for this list: stopped, or
     * paused on a different playlist. Example: the service is paused on this same playlist, so
     * nothing starts and its paused track stays; autoPlayTrack is still reset so it is not
     * retried.
     */
    private void setupAdapter() {
        boolean autoPlay = false;

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio252379));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScroll();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    boolean same = playlist.isSamePlaylist(oldPlaylist);

                    if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                        autoPlay = true;
                    }

                    if (autoPlay) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    boolean same = playlist.isSamePlaylist(oldPlaylist);

                    if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                        autoPlay = true;
                    }

                    if (autoPlay) {
                        playTrack(0);
                    }

                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * A named preference file shared by the shuffle and repeat settings, separate from the
     * activity's own getPreferences file that holds scroll and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Priority: the activity's playlist, then the service, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Scrolls to the saved first fully visible row, or row 0 when nothing was saved.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
     * stored as 0. The playlist's player state name and current index are saved alongside.
     */
    private void saveScrollAndState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // save the playlist's player state and current track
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
     * True when the uri differs from the last failed one; a null uri never counts as new.
     */
    private boolean isNewLastBad(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is connected, the name is non-empty and the service's path
     * for it exists as a file.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Asks the manager to LOAD the saved json file if it is no older than maxAge milliseconds;
     * 86400000 is 24 hours. The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED,
     * which makes the receiver expand from resources instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev542436.app514676.Radio252379.PlaylistManager.action.LOAD",
                null, this, Radio252379_PlaylistManager.class);

        loadIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME",
                "Radio252379_playlist.json");
        loadIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);

        startService(loadIntent);
    }

    /**
     * Stores the pending request, then explains why the grant is needed. OK opens the system
     * write-settings screen for this package with request code 50, picked up by onActivityResult;
     * Cancel or back clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, final int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.
                                    ACTION_MANAGE_WRITE_SETTINGS);

                                intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; the cancel
     * listener handles back presses and outside taps.
     */
    private void showPermissionDialog(final String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dlgBuilder = new android.support.v7.app.AlertDialog.Builder(this);

        dlgBuilder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The expanded refresh action view is the progress indicator. Before the menu exists the
     * request is only remembered and applied later by onCreateOptionsMenu.
     */
    private void showRefresh() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag as well, so a menu built later does not show progress.
     */
    private void hideRefresh() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service plays this playlist. A position of -1 shows "0:00". Removing
     * progressRunnable before posting it again keeps a single one-second update chain running
     * however often this is called.
     */
    private void updateUiFromService() {
        // if the service is playing this playlist, show its current track and time
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // if the track title hasn't been set yet, set it
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentTime = audioService.getPosition();

                setCurrentTime(
                        currentTime != -1 ? TimeFormatter.format(currentTime) : "0:00");

                // make sure the progress runnable is running
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The intent carries only the file name, so the playlist itself is handed over through the
     * manager's static setCurrentPlaylist before the SAVE request starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev542436.app514676.Radio252379.PlaylistManager.action.SAVE",
                null, this, Radio252379_PlaylistManager.class);

        saveIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME",
                "Radio252379_playlist.json");

        Radio252379_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Stores the pending request first. Without the storage permission it either explains the need
     * (when the platform suggests a rationale) or asks directly, using the type 1, 2 or 3 as the
     * request code that onRequestPermissionsResult switches on. With the permission it maps the
     * type to the RingtoneManager constant, sets the sound at once and clears the pending values.
     */
    private void checkPermissionAndSet(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio252379.this,
                                            new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            },
                                            pendingPermissionType);
                                        break;

                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]
                    { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            switch (type) {
                case 1: { // ringtone
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: { // notification
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: { // alarm
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen; if the grant now holds, the flow
        // continues into the storage permission step with the remembered type and track.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    checkPermissionAndSet(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and plays its current index, or 0 without a playlist;
     * pause and stop need a connected service. Previous and next go to the service when it plays
     * this playlist; otherwise they only move the local index and redraw the list, starting
     * nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    eventName();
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
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the mode getPlaylistMode
                // reports.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or
                // mode counts as OFF, so the first tap turns on ONE_TRACK.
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Order matters: the controls stub is inflated before buttons are looked up, and the list and
     * layout manager exist before setupAdapter runs. Saved state restores the track info and
     * refresh flags, and the launching intent supplies auto-play only on a first start. The
     * playlist is then built from resources, loaded through the manager, or left for a broadcast
     * already on its way.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio252379_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own id, which the toolbar swatch code looks up as
            // music_controls.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultAccentColor == -1) {
            defaultAccentColor = AppInfo.getAccentColor(this);
        }

        // true if track info was showing or being fetched before a restart
        boolean trackInfoPending;

        if (savedInstanceState != null) {
            // Details that were showing or being fetched change how fresh a saved playlist must
            // be, further down.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved pending item means a fetch was under way, so the details count as pending
            // even if the dialog was not yet showing.
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Read only without saved state, so recreating the activity after rotation does not start
        // the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is idle, an expandable playlist is loaded from its saved file and any
        // other is built in memory right away. If the manager is busy, the playlist arrives later
        // by broadcast; expandability is recomputed only on a fresh start, since saved state
        // already restored it.
        if (!Radio252379_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio252379_track_types,
                    R.array.Radio252379_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;
                // A maximum age of 24 hours normally; 0 while track details are showing or
                // pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio252379/radio_playlist_38";

                Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this, R.array.Radio252379_track_files,
                        R.array.Radio252379_track_titles,
                        R.array.Radio252379_track_descriptions,
                        R.array.Radio252379_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();

                setupAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio252379_track_types, R.array.Radio252379_track_files);
            }

            if (Radio252379_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation time.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme; onToolbarSwatchReady later calls this again
        // with a palette color.
        applyThemeColors(-1);
    }

    /**
     * Share is pinned to the bar with its icon, or removed when hidden. The refresh item is kept
     * only when needRefreshAction is set, and a progress request made earlier is applied now that
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefresh();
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
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Only cancels work and drops references here; unbinding and receiver removal happen in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position first so the rebuilt list can return to it. The shuffle
     * entries return false even after acting, so the superclass also sees them; every unhandled
     * item reaches the superclass through the final line.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveScrollAndState();
                refreshPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String shareText = "";

                // Prefers the service's now-playing text unless it is empty or equals the no_track
                // string, adds a remote track's uri, and otherwise builds the text from the
                // playlist's current item; the app name is the last fallback.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultAccentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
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
     * Scroll and player state are written on every pause so they are present when the list is
     * rebuilt later.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollAndState();
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 come from checkPermissionAndSet. A grant sets the matching sound for
     * pendingTrackIndex; a refusal or an empty result array does nothing; either way the pending
     * request is cleared.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists react. An EXPANDED status triggers a fresh expand; SAVED reloads
     * the file if it is under 24 hours old; any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio252379_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. The dialog scroll offset is taken from the live view
     * only while the details dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds with a START action unless a bind is done or pending, then registers each of the three
     * receivers once, guarded by their null fields. A final updateUiFromService refreshes from a
     * service that is already connected.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev542436.app514676.Radio252379.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252379.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252379.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252379.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateUiFromService();
    }

    /**
     * Undoes onStart in reverse: saves an expandable playlist unless the manager is already saving
     * or expanding, cancels the cache scan, stops blinking, unbinds, unregisters the receivers and
     * stops the progress updates. Cached views are dropped so they are looked up again, and
     * refresh progress is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistIsExpandable && !Radio252379_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        if (blinkHelper != null) {
            blinkHelper.stop();
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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
            currentTimeView.removeCallbacks(progressRunnable);
        }
        trackTitleView = null;
        seekBar = null;
        hideRefresh();
    }

    /**
     * A background of -1 means no swatch color, so the controls keep their background; the
     * foreground color always goes to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    /**
     * The body is empty and does not call super, so no superclass handling runs when the user
     * leaves.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when the player is playing and
     * the service plays this playlist.
     */
    private void updatePlayPauseButtons(boolean playerIsPlaying) {
        boolean playing = playerIsPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the time, and the seek bar when present, then re-posts itself one second later while
     * the service is playing, so the chain ends on its own once playback stops. A position of -1
     * shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();

                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }

                } else {
                    int currentTime = audioService.getPosition();

                    if (currentTime != -1) {
                        setCurrentTime(TimeFormatter.format(currentTime));
                    } else {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * onReceive has an empty body, so a broadcast delivered here causes no action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Dispatches the manager's broadcasts by action. A failed load falls back to expanding from
     * resources, and a saved list needs no action. For ERROR, the STATUS extra must name a
     * PlaylistStatus constant, and only ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.Radio252379.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                handlePlaylistLoaded();
            } else if ("com.mivorio.dev542436.app514676.Radio252379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                refreshPlaylist();
            } else if ("com.mivorio.dev542436.app514676.Radio252379.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                handlePlaylistExpanded();
            } else if ("com.mivorio.dev542436.app514676.Radio252379.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev542436.app514676.Radio252379.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            hideRefresh();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Swaps in the loaded playlist while keeping the current repeat and shuffle modes, lines the
     * service up with it, rebuilds the list, saves it back and hands it to the service, then
     * refreshes the screen and resumes blinking when paused.
     */
    private void handlePlaylistLoaded() {
        boolean serviceUsesThisPlaylist = true;

        // Computed before the swap: the service follows the new list if it has no playlist or
        // holds one with the same identity as the old list. With no service connected it stays
        // false.
        if (audioService == null || audioService.getPlaylist() != null
                && !audioService.getPlaylist().isSamePlaylist(playlist)) {
            serviceUsesThisPlaylist = false;
        }

        // A freshly loaded playlist keeps the current list's repeat mode and takes the shuffle mode
        // from getPlaylistMode(). Any repeat mode stored in preferences is not applied here.
        Playlist.RepeatMode playlistRepeat = playlist != null && playlist.repeatMode != null
                ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode playlistShuffle = getPlaylistMode();
        Playlist newPlaylist = Radio252379_PlaylistManager.getCurrentPlaylist();

        if (newPlaylist != null) {
            playlist = newPlaylist;
            playlist.repeatMode = playlistRepeat;
            playlist.shuffleMode = playlistShuffle;

            syncServicePlaylist(playlist);

            setupAdapter();

            savePlaylist();

            if (serviceUsesThisPlaylist) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
            }

            updateUiFromService();

            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
        }
    }

    /**
     * Same swap as handlePlaylistLoaded without the save, since the expand request already asked
     * the manager to save afterwards; the refresh progress is hidden even when no new playlist
     * arrived.
     */
    private void handlePlaylistExpanded() {
        boolean serviceUsesThisPlaylist = true;

        if (audioService == null || audioService.getPlaylist() != null
                && !audioService.getPlaylist().isSamePlaylist(playlist)) {
            serviceUsesThisPlaylist = false;
        }

        Playlist.RepeatMode playlistRepeat = playlist != null && playlist.repeatMode != null
                ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode playlistShuffle = getPlaylistMode();
        Playlist newPlaylist = Radio252379_PlaylistManager.getCurrentPlaylist();

        if (newPlaylist != null) {
            playlist = newPlaylist;
            playlist.repeatMode = playlistRepeat;
            playlist.shuffleMode = playlistShuffle;

            syncServicePlaylist(playlist);

            setupAdapter();

            if (serviceUsesThisPlaylist) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
            }
        }

        hideRefresh();
    }

    /**
     * Carries the service's position over to a new Playlist object. With no old playlist the new
     * one is handed over as is. If the old one is a different object with another identity the
     * method returns without touching the service. Otherwise the current index is kept when its
     * item matches the service's current item, or else the item is searched for by item and then
     * by uri; example: the playing item moved from index 3 to 5, so indexOf finds 5. The player
     * state is copied too.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.prepare();

                // only needed if the service isn't already using this playlist object
                if (!oldPlaylist.equals(playlist)) {
                    // only continue if the old playlist equals the new playlist by id
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int trackIndex = oldPlaylist.getCurrentIndex();

                    // find the new index that corresponds to the currently playing file
                    if (trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);

                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Registered in onStart for RINGTONE_SET and ERROR; onReceive has an empty body, so neither
     * result changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service plays another playlist. State changes update the
     * buttons, blinking, time and title, then redraw the list so rows show the new state;
     * position, now-playing text and error broadcasts update only the time or title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; valueOf throws for null or
                // any other text.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the service's title and the pause button at once, stops
                    // blinking and resets the time to "0:00" before playback begins.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        updateUiFromService();

                        updatePlayPauseButtons(true);

                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused shows the play button and starts blinking the elapsed time; Playing
                    // and Stopped stop it again.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // On stop the title is blanked unless it already shows the no_track text.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }

                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra defaults to 0; it moves the seek bar when one was found
                // and always updates the time text.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);

                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track string. While the player is stopped, new text is
                // blanked unless the title already reads no_track, keeping it in step with the
                // Stopped case.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null) {
                    // keep the title cleared while the player is stopped
                    if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }

                setTrackTitle(trackTitle);
            } else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message leaves the
                // title alone.
                String message = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // checks the cache state of every track in the playlist against the player and the files
    // on storage
    final class CacheStateTask extends AsyncTask {
        /**
         * The task reads the activity's playlist and services through this field rather than the
         * enclosing instance. The scan runs in doInBackground and returns whether any cache entry
         * changed; onPostExecute redraws the list only for true and only when the task was not
         * cancelled.
         */
        Radio252379 activity;

        /**
         * With a service connected, each entry is reconciled: a cached flag is dropped when
         * caching is off or the file is gone, a DOWNLOADED entry becomes cached or falls back to
         * NONE, queued downloads start when auto-download is on, and PLAYING or STREAMING entries
         * that are not the current track become STOPPED. The current track then takes its state
         * from the service. Without a service only the cached flags and files are reconciled. The
         * loops check isCancelled on each pass.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean canUseCache = CacheSettings.isCacheEnabled();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item stands in for the
                    // current one, so no track of this list matches it.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);

                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);

                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    // Keeps the cached flag only when caching is on and the file
                                    // still exists; otherwise the flag is cleared and the change
                                    // noted.
                                    if (!(canUseCache && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canUseCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;

                                // Playing becomes STREAMING or PLAYING depending on whether the
                                // service streams; paused becomes PAUSED; any other state skips
                                // the current track unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);

                        if (track != null) {
                            String uri = track.uri;

                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A cached entry whose file is still usable is skipped without
                                // counting as a change; every other existing entry ends up
                                // flagged, unflagged or reset to NONE and marks the result
                                // changed.
                                if (cacheItem.cached) {
                                    if (canUseCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (canUseCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The result is the Boolean from doInBackground; a cancelled task or a missing list view
         * skips the redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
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
