/*
 * Drives a radio playlist screen. It builds or loads a playlist of tracks, shows it in a
 * RecyclerView, and forwards play, pause, stop, previous and next to a bound AudioService through
 * start intents. Broadcasts from that service keep the buttons, title and elapsed time in step.
 * Loading and expanding the playlist run in a separate playlist-manager service, whose result
 * broadcasts replace currentPlaylist, merge it into the audio service and refresh the list.
 * Context-menu entries share a track, manage cache downloads, open a track-info dialog filled by
 * background tasks, or set a sound after the write-settings and storage permission steps. onCreate
 * prepares the UI and starts loading, onStart binds and registers local receivers, onStop saves
 * the playlist, unbinds and unregisters, and the bind callback plays any pending launch track.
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

public class Radio252389 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Shared by every instance of this screen. isParentReachable passes it this activity and the
     * key "material" to decide whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Taken from the binder's serviceRef in onServiceConnected and cleared in onDestroy. It can be
     * null until the bind completes or when the referent is gone, which is why nearly every use
     * below checks it first.
     */
    private AudioService audioService;

    /**
     * Filled by cacheConnection. The context-menu download and delete actions send start intents
     * to AudioCacheService when this is null, so they still work without a bind.
     */
    private AudioCacheService audioCacheService;

    /**
     * Last text handed to setTitleText, kept even when the title view is missing. It is saved as
     * "StatusText" and re-applied in onCreate. The receivers compare it with the no_track string
     * before blanking the title.
     */
    private String statusText;

    /**
     * Background colour of the music controls, set from the swatch in onToolbarSwatchReady unless
     * that swatch is -1.
     */
    private int toolbarColor;

    /**
     * -1 until onCreate resolves the default accent colour.
     */
    int defaultAccentColor = -1;

    /**
     * Request code of the sound request waiting for a permission answer: 1, 2 or 3, or -1 when
     * nothing is pending. It outlives the asynchronous dialogs and the settings screen, and every
     * outcome path resets it together with permissionTrack.
     */
    private int permissionType = -1;

    /**
     * Playlist index of the track the pending sound request is for, or -1.
     * onRequestPermissionsResult reads it rather than anything in the result, so it must be set
     * before any permission request is issued.
     */
    private int permissionTrack = -1;

    /**
     * Non-null only between registration in onStart and unregistration in onStop. The null checks
     * there stop a second registration of the same receiver.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Same lifecycle as audioReceiver, for the SetRingtoneService broadcasts.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Same lifecycle as audioReceiver, for the playlist-manager broadcasts that deliver loaded or
     * expanded playlists.
     */
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Cancelled with interruption and cleared in onStop, so a sync does not run past the visible
     * screen.
     */
    private Radio252389.CacheSyncTask cacheSyncTask;

    /**
     * One Toast instance reused by showToast, so a new message replaces the text of the last one
     * instead of creating another toast for each call.
     */
    private Toast toast = null;

    /**
     * Tint for play, pause, stop, title and time. It starts as translucent white with alpha 0xdf
     * until applyThemeColors resolves a theme colour.
     */
    private int themeColor = 0xdfffffff;

    /**
     * Secondary colour resolved by applyThemeColors, falling back to themeColor.
     */
    private int accentColor = 0xdfffffff;

    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;

    /**
     * Set when bindService is called and cleared only in onStop, so onStart does not start a
     * second bind while the first is still pending.
     */
    private boolean serviceBinding = false;

    private boolean cacheBound;

    /**
     * The three sound flags gate both adding the context-menu entry and acting on it in
     * onContextItemSelected. With false, the entry is never offered and a selection is ignored.
     * The ringtone entry also needs telephony when the menu is built.
     */
    private boolean ringtoneAllowed = false;

    private boolean notificationAllowed = false;

    private boolean alarmAllowed = false;

    /**
     * Same gate for the share entry. It is true, so sharing is offered for every valid track.
     */
    private boolean shareAllowed = true;

    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position, so it stays null until that dialog is first
     * created.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the info dialog's ScrollView. It is saved only while the dialog is
     * showing, reset to 0 for each newly fetched track, and applied in a posted runnable after the
     * text is set.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo strings here and below are the dialog's content. setTrackInfoText writes them,
     * and they are saved and restored by key, so a recreated activity can redraw the dialog
     * without fetching again. An empty or null string hides that section.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Track whose info is being fetched while progress dialog 3 is up. It is saved as
     * "GettingTrackInfo", and a restored value makes onCreate treat info as pending. Success,
     * error and cancel all clear it.
     */
    AudioItem pendingTrack;

    /**
     * Background fetch behind dialog 3. It is cancelled with interruption in onDestroy and when
     * the progress dialog is cancelled.
     */
    TrackInfoTask pendingTask;

    /**
     * URI of the last stream whose statistics fetch failed with a parse or I/O error. isNewHtml
     * refuses that URI, so the next info request for it skips the network. volatile makes a write
     * visible to reads on any thread. It is saved as "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from the playlist manager rather than being built from resource
     * arrays. It decides whether onStop saves the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;

    /**
     * When true and no autoPlayTrack is set, track 0 is played once the service binds or the list
     * refreshes. Both of those places clear it after acting.
     */
    private boolean startFromBeginning;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, present only after onCreateOptionsMenu kept it. It is null before the
     * menu exists or when the entry was removed.
     */
    private MenuItem refreshItem;

    /**
     * Records that showRefreshItem ran before refreshItem existed, so onCreateOptionsMenu can
     * replay it. It is saved across recreation as "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the menu keeps the refresh entry. It is set when the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while dialog 2 is meant to be visible; OK and cancel clear it. onPrepareDialog fills
     * the dialog only when it is set, and onCreate uses it to choose the playlist max age.
     */
    boolean showingTrackInfo;

    /**
     * Cached title view, set to null in playTrack and onStop. refreshPlaybackState writes the
     * service's now-playing text only when this is null, so clearing it forces the next title
     * refresh.
     */
    private TextView titleView;

    /**
     * Elapsed-time label, looked up lazily by setTimeText. It carries the progressRunnable posts
     * when there is no seek bar, and the blink timer toggles its visibility.
     */
    private TextView timeCurrentView;

    /**
     * Visibility used on the next blink tick. It is flipped after each tick.
     */
    private boolean blinkOn = false;

    /**
     * Looked up only by the Stopped branch of AudioServiceReceiver and cleared in onStop. While it
     * is null, progressRunnable posts itself on timeCurrentView instead.
     */
    private SeekBar seekBar;

    private ImageButton playButton;

    private ImageButton stopButton;

    private ImageButton pauseButton;

    /**
     * Playlist shown in the list. It can be a different object from the service's playlist.
     * isSamePlaylist, not identity, decides whether the two describe the same list. Several paths
     * swap in the service's instance or hand this one to the service.
     */
    private Playlist currentPlaylist;

    private TrackInfoLoader trackInfoLoader;

    /**
     * Created with the activity, so it is tied to the looper of the thread that builds the
     * activity, and its posted runnables run there.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start; -1
     * means none. Whichever of onServiceConnected or refreshList first sees it with a playlist and
     * a service consumes it.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text for one item. The title comes first, then album, artist and year in
     * brackets joined by ", ", skipping empty ones; a remote item adds its URI after a space.
     * Example: title "Song", album "Live", no artist and year "1999" give "Song (Live, 1999)". An
     * item with no title yields just its URI, and a null item yields an empty string. In every
     * case the result is wrapped by the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        boolean needSeparator = false;
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                nowPlaying = itemTitle;
                // The opening bracket is written only when at least one field will follow. The
                // closing bracket below uses the same test, so the two always pair.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                }
                if (hasAlbum) {
                    nowPlaying += album;
                    // needSeparator keeps ", " from appearing before the first field that is
                    // present.
                    needSeparator = true;
                }
                if (hasArtist) {
                    if (needSeparator) {
                        nowPlaying += ", ";
                    }
                    nowPlaying += artist;
                    needSeparator = true;
                }
                if (hasYear) {
                    if (needSeparator) {
                        nowPlaying += ", ";
                    }
                    nowPlaying += year;
                }
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += ")";
                }
                // For remote items the URI follows the bracketed part, so the shared text carries
                // the stream address.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String urlToken = item.uri;
                if (urlToken != null && urlToken.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds the service through serviceRef. get() may yield null, so
            // audioService is checked before use below, while serviceBound is set either way.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Showing the service's current state first lets the buttons and time reflect playback
            // that was already running before this screen bound.
            refreshPlaybackState();
            if (audioService != null) {
                // A service already paused on this screen's playlist starts the blinking elapsed
                // time, matching what the Paused broadcast does.
                if (isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (currentPlaylist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    // When both sides hold the same list, this screen adopts the service's
                    // instance, which carries the live current index and state, and points the
                    // adapter at it. A service holding a different non-empty list is left
                    // untouched.
                    if (currentPlaylist.isSamePlaylist(audioPlaylist)) {
                        currentPlaylist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // A service with no playlist or an empty one is given this screen's list
                    // without starting playback. setAutoPlay(false) is applied on both branches.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A pending launch track is played in preference to startFromBeginning. Both are
                // cleared so a later rebind does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                } else if (startFromBeginning) {
                    playTrack(0);
                    startFromBeginning = false;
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
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // preload is called with the shared cache file before switchTo selects this screen's
            // own file, in that order on each connect.
            audioCacheService.preload("audio_cache.dat");
            audioCacheService.switchTo("Radio252389_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Each tick shows or hides the elapsed time according to blinkOn and then flips it, which
     * makes the label blink while paused. Every non-paused state stops the timer and forces the
     * label back to VISIBLE so it is not left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Each run reads the service position and shows it formatted, or "0:00" for -1. It reposts
     * itself one second later only while the service reports playing, so the loop ends on its own
     * after pause or stop. It posts on the seek bar when there is one, otherwise on the time
     * label. refreshPlaybackState removes earlier posts before starting it, so only one loop runs.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        // Position -1 means there is no position. It still goes to the seek bar
                        // unchanged, while the label shows "0:00".
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Stores requestCode and track first, because the answer can arrive later through the
     * rationale dialog or onRequestPermissionsResult. If write permission is already granted it
     * acts at once: codes 1, 2 and 3 call setAsSound with types 1, 2 and 4, and then the pending
     * pair is cleared.
     */
    private void requestStoragePermission(int requestCode, int track) {
        permissionType = requestCode;
        permissionTrack = track;
        int permissionCheck = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the user sees an explanation dialog first. Only its
            // positive button issues the system request; negative, any other button and cancel
            // clear the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,};
                                // Uses the stored permissionType as request code, so
                                // onRequestPermissionsResult receives the same 1-3 code.
                                ActivityCompat.requestPermissions(Radio252389.this, permissions, permissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionType = -1;
                                permissionTrack = -1;
                                break;
                            default:
                                permissionType = -1;
                                permissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionType = -1;
                        permissionTrack = -1;
                    }
                };
                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                String[] permissions = new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,};
                // When no rationale is needed, the system dialog is requested directly and the
                // pending pair stays set for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        } else {
            // Request codes 1-3 map to ringtone, notification and alarm sound types
            switch (requestCode) {
                case 1:
                    setAsSound(track, 1);
                    break;
                case 2:
                    setAsSound(track, 2);
                    break;
                case 3:
                    setAsSound(track, 4);
                    break;
            }
            permissionType = -1;
            permissionTrack = -1;
        }
    }

    /**
     * Asks the playlist-manager service to load "Radio252389_playlist.json". maxAge goes into the
     * MAX_AGE_MILLISECS extra unchanged; callers here pass 0 or 24*60*60*1000 = 86,400,000. The
     * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startLoadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252389.PlaylistManager.action.LOAD", null,
                this, Radio252389_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252389_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called by the info listeners when a fetch finishes. The pending fields are cleared at once.
     * The dialog work is posted to the handler, which removes progress dialog 3 before filling the
     * text and showing dialog 2 scrolled to the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    Radio252389.this.removeDialog(3);
                    setTrackInfoText(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio252389.this.showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Writes the mode into both this screen's playlist and the service's playlist, which may be
     * separate objects, then stores its name under "PLAYLIST_MODE" in getPrefs. The toast appears
     * only for a non-empty message. The options menu passes null, so its changes are silent, while
     * the shuffle button announces them.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
        }
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Works like setShuffleMode, except the service is updated through setRepeatMode rather than a
     * field and the name is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Fills the text shown by the info dialog. Artist, album and year come from a file's tags; a
     * stream has none, so onPrepareDialog hides those rows.
     */
    private void setTrackInfoText(AudioItem item, TrackInfo info) {
        String lineSeparator = System.getProperty("line.separator");
        // The shared empty StreamStats value is compared by identity. It takes the tag branch
        // below, which leaves every stream-statistics field empty.
        if (info instanceof StreamStats && info != StreamStats.empty()) {
            StreamStats trackInfo = (StreamStats) info;
            // A non-zero status is shown as online.
            boolean streamListening = trackInfo.status != 0;
            trackInfoTitle = item.title;
            String title = trackInfo.getSongTitle();
            if (title.length() > 0) {
                // The song title goes under the item title after an empty line. Item title "Jazz"
                // and song "Blue" give "Jazz", two line separators, then "Blue".
                trackInfoTitle += lineSeparator + lineSeparator + title;
            }
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            // The statistics block is built line by line from status, current and unique
            // listeners, peak, maximum and bitrate, each through its own format string.
            trackInfoShoutcast = getString(streamListening ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);
            trackInfoShoutcast += lineSeparator + getString(
                    R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
            trackInfoShoutcast += lineSeparator + getString(
                    R.string.metadata_peak_listeners, trackInfo.peakListeners);
            trackInfoShoutcast += lineSeparator + getString(
                    R.string.metadata_max_listeners, trackInfo.maxListeners);
            trackInfoShoutcast += lineSeparator + getString(
                    R.string.metadata_bitrate, trackInfo.bitrate);
            trackInfoDescription = item.description;
        } else {
            trackInfoTitle = item.title;
            // A null info gives empty tag strings, so onPrepareDialog hides the artist, album and
            // year rows.
            trackInfoArtist = info != null ? info.artist : "";
            trackInfoAlbum = info != null ? info.album : "";
            trackInfoYear = info != null ? info.year : "";
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument. The
     * cancel listener covers back presses and outside taps, which trigger no button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Runs off the UI thread and reconciles each playlist item's cache entry with the files on
     * disk and with playback. It returns whether anything changed, and onPostExecute then redraws
     * the list. The activity field must be set before execute, because doInBackground dereferences
     * it without a check.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio252389 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            if (activity.currentPlaylist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, so a change made during the loop applies
                // from the next run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                AudioItem audioItem;
                if (activity.audioService != null) {
                    // match tells whether the service plays this screen's list. Only then can an
                    // item be the service's current item.
                    boolean match = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (match) {
                        audioItem = activity.audioService.getCurrentItem();
                    } else {
                        // When another list is playing, items are compared against the empty item
                        // instead of the service's current item.
                        audioItem = AudioItem.empty();
                    }
                    int itemCount = activity.currentPlaylist.size();
                    // Checking for cancel on every pass lets onStop end a long loop early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem cacheAudioItem = activity.currentPlaylist.getItem(i);
                        if (cacheAudioItem != null) {
                            String key = cacheAudioItem.uri;
                            boolean matchesAudioItem = cacheAudioItem.isSameAs(audioItem);
                            if (activity.audioCacheService.hasEntry(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.cached) {
                                    // An entry flagged as cached keeps the flag only while caching
                                    // is enabled and a non-empty file name resolves to an existing
                                    // file. Otherwise the flag is cleared.
                                    boolean exists = cacheEnabled && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!exists) {
                                        activity.audioCacheService.setFlag(key, false);
                                        updated = true;
                                    }
                                } else {
                                    // An unflagged entry whose download finished is flagged when
                                    // its file exists, or reset to NONE when the file is gone.
                                    // Both outcomes count as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = cacheEnabled && activity.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                        if (exists) {
                                            activity.audioCacheService.setFlag(key, true);
                                        } else {
                                            activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued items are downloaded if they are
                                // downloadable and not live streams.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (cacheAudioItem.isDownloadable() && !cacheAudioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(cacheAudioItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!match || !matchesAudioItem) {
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused. A stopped service leaves the entry's state
                            // as it was.
                            if (match && matchesAudioItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(key, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and playback states are left
                    // unchanged.
                    int itemCount = activity.currentPlaylist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem cacheAudioItem = activity.currentPlaylist.getItem(i);
                        if (cacheAudioItem != null) {
                            String key = cacheAudioItem.uri;
                            if (activity.audioCacheService.hasEntry(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.cached) {
                                    boolean exists = cacheEnabled && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!exists) {
                                        activity.audioCacheService.setFlag(key, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = cacheEnabled && activity.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                        if (exists) {
                                            activity.audioCacheService.setFlag(key, true);
                                        } else {
                                            activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is always the Boolean returned by doInBackground.
            boolean changed = (Boolean) result;
            // The list is redrawn only when a finished, uncancelled run changed something.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * statusText is updated before the view lookup, so the text is kept even when the title view
     * is not in the layout yet.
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

    private void restoreListPosition() {
        // Uses the activity's own preferences, separate from the named file in getPrefs. A missing
        // "listIndex" scrolls to 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
            // playerState and currentTrack are written with it only when a playlist exists.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Accepts only sound types 1, 2 and 4, which map to the ringtone, notification and alarm
     * strings. Any other value throws IllegalArgumentException. Request code 3 reaches here as
     * type 4.
     */
    private String getSoundTypeName(int soundType) {
        String name = "";
        int resId;
        switch (soundType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        name = getString(resId);
        return name;
    }

    /**
     * True only for the fully mounted state; other states, such as read-only mounting, return
     * false.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void setTimeText(String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    /**
     * Marks position as current in this screen's playlist, then looks the item up through the
     * adapter, so recyclerView must already exist. With an item and a service, it hands over the
     * playlist and sends the play action with TRACK_INDEX. With no service, only the current index
     * changes.
     */
    private void playTrack(int position) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing titleView makes refreshPlaybackState write the new now-playing text on
                // its next run.
                titleView = null;
                // startService has already sent the play command. When not bound, the bind obtains
                // the service reference and onServiceConnected refreshes the screen; when bound,
                // the screen is refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackState();
                }
            }
        }
    }

    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Takes the mode from this screen's playlist first, then from the service, and falls back to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        if (playlistMode == null) {
            if (currentPlaylist != null) {
                playlistMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track. If the service's
     * playlist equals currentPlaylist, only the state is copied. If it is a list that
     * isSamePlaylist rejects, nothing changes. A service without a playlist simply gets the new
     * one. Callers assign currentPlaylist before calling, so the equals test compares the
     * service's list with the new one.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playlist = audioService.getPlaylist();
            if (playlist != null) {
                Playlist.prepare();
                if (!playlist.equals(currentPlaylist)) {
                    if (!playlist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int position = playlist.getCurrentIndex();
                    // The service's stored index is trusted only while it still points at the
                    // service's current item. Otherwise the item is searched for in the new list,
                    // first by item and then by URI. Example: the service is on "b" at index 4 and
                    // the new list holds "b" at 2, so index 2 becomes current.
                    if (position == -1 || !AudioItem.areSame(playlist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // An index that was not found stays -1 and is rejected here, so the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The service's playback state is copied onto the new list even when the index was
                // not changed.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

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
     * A color of -1 means "take the icon colour from the toolbar theme". As ARGB, -1 is
     * 0xFFFFFFFF, opaque white, so that colour can't be passed explicitly. If the theme attribute
     * is missing, themeColor keeps its previous value. Only themeColor tints the controls. The
     * accentColor field ends as the theme's secondary colour, falling back to themeColor.
     */
    private void applyThemeColors(int color) {
        // With -1, themeColor changes only when the toolbar theme attribute resolves; otherwise
        // the previous tint stays.
        if (color == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        this.accentColor = themeColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), themeColor);
        }
        // The five controls take themeColor. Images are tinted with SRC_IN, so only their opaque
        // pixels change colour.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(themeColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * The checks run in order: external storage mounted, a playlist, a valid index, not a live
     * stream, and a phone radio when a ringtone is asked for. Each failure shows its own long
     * toast. When all pass, SetRingtoneService is started with the item, the playlist folder and
     * the sound type.
     */
    private void setAsSound(int itemIndex, int soundType) {
        if (isStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem audioItem;
                if (currentPlaylist.isValidIndex(itemIndex)) {
                    audioItem = currentPlaylist.getItem(itemIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String toastText = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType));
                        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                    } else {
                        // A device without a phone radio cannot take a ringtone, but notification
                        // and alarm sounds still go through.
                        boolean isTablet = !hasTelephony();
                        boolean isRingtone = soundType == 1;
                        if (isTablet && isRingtone) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER",
                                    currentPlaylist.folder);
                            intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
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
            String toastText = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType));
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts an EXPAND run of the playlist manager. The configured playlist is put in the
     * manager's static slot before the intent is sent with the four resource arrays and the file
     * name, and saving after expansion is requested. The refresh action shows progress until
     * PLAYLIST_EXPANDED, or an ERROR_EXPANDING broadcast, hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252389.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio252389_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Radio252389/radio_playlist_44";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = this.getClass().getName();
        Radio252389_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio252389_track_files);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio252389_track_titles);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio252389_track_descriptions);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio252389_track_types);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252389_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position. When both a playlist and a service are present, it handles a pending
     * auto-play track or startFromBeginning.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    currentPlaylist, R.layout.audio_list_row_radio252389);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        restoreListPosition();
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean hasPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                // Reads as "stopped, or paused on another list"; a service paused on this same
                // list is not restarted. autoPlayTrack is cleared even when it was not played.
                if (audioService.isStopped() || audioService.isPaused() && !hasPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!startFromBeginning) {
                return;
            } else {
                boolean hasPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !hasPlaylist) {
                    playTrack(0);
                }
            }
            startFromBeginning = false;
        }
    }

    /**
     * Acts only while the service plays this screen's list. It sets the title when titleView is
     * unset, shows the position or "0:00", restarts the one-second progress loop while playing,
     * and sets the play and pause buttons.
     */
    private void refreshPlaybackState() {
        if (audioService != null) {
            if (isPlaybackActive()) {
                if (audioService.hasCurrentTrack()) {
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    String timeText = null;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        timeText = TimeFormatter.format(position);
                    } else {
                        timeText = "0:00";
                    }
                    setTimeText(timeText);
                    if (audioService.isPlaying() && timeCurrentView != null) {
                        // Removing before posting keeps a single progress loop even when this
                        // method runs several times.
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * True only when there is a service and a playlist and isSamePlaylist agrees. The buttons, the
     * service broadcasts and previous or next all depend on it.
     */
    private boolean isPlaybackActive() {
        return audioService != null && currentPlaylist
                != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    private void showRefreshItem() {
        // Without a menu item yet, the progress is shown once the menu is created
        boolean delayStartProgress = true;
        if (refreshItem != null) {
            // Expanding the refresh action view shows the progress, and startProgressWhenReady
            // becomes false because nothing is left to replay.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            delayStartProgress = false;
        }
        startProgressWhenReady = delayStartProgress;
    }

    private void hideRefreshItem() {
        // Collapsing also clears the replay flag, so a later menu creation does not show progress
        // again.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before API 23 there is no separate permission to check, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Puts currentPlaylist in the manager's static slot, then asks the manager to save it to
     * "Radio252389_playlist.json". The manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252389.PlaylistManager.action.SAVE", null,
                this, Radio252389_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252389_playlist.json");
        Radio252389_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Stores the pending pair and asks the user to allow writes to system settings. The positive
     * button opens the system screen for this package with request code 50. On return,
     * onActivityResult checks the permission and continues with requestStoragePermission; every
     * other answer clears the pair.
     */
    private void requestSettingsPermission(int requestCode, int track) {
        permissionType = requestCode;
        permissionTrack = track;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Uri uri = Uri.parse("package:com.mivorio.dev542436.app514676");
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(uri);
                        startActivityForResult(settingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionType = -1;
                        permissionTrack = -1;
                        break;
                    default:
                        permissionType = -1;
                        permissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionType = -1;
                permissionTrack = -1;
            }
        };
        showPermissionDialog(message, clickListener, onCancelListener);
    }

    @Override
    public final void onItemClick(int itemIndex) {
        // Negative indices are ignored.
        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);
        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * Each entry encodes its action in the group id and the track index in the item id, and
     * onContextItemSelected reads both back. An invalid index gets no entries at all. A valid
     * index with a null item gets a generic header and no info entry, but the other entries are
     * still offered.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        String headerTitle;
        AudioItem audioItem;
        if (currentPlaylist != null) {
            boolean isEnabled = currentPlaylist.isValidIndex(itemIndex);
            if (isEnabled) {
                audioItem = currentPlaylist.getItem(itemIndex);
                if (audioItem != null) {
                    headerTitle = audioItem.title;
                    menu.setHeaderTitle(headerTitle);
                    int resId = R.string.audio_context_menu_track_info;
                    menu.add(6, itemIndex, 0, resId);
                } else {
                    int resId = R.string.audio_context_menu_title;
                    menu.setHeaderTitle(resId);
                }
                // Ringtone is offered only on devices with a phone radio, and setAsSound checks
                // the same again.
                if (ringtoneAllowed && hasTelephony()) {
                    int resId = R.string.audio_context_menu_ringtone;
                    menu.add(1, itemIndex, 0, resId);
                }
                if (notificationAllowed) {
                    int resId = R.string.audio_context_menu_notification_sound;
                    menu.add(2, itemIndex, 0, resId);
                }
                if (alarmAllowed) {
                    int resId = R.string.audio_context_menu_alarm_sound;
                    menu.add(3, itemIndex, 0, resId);
                }
                if (shareAllowed) {
                    int resId = R.string.audio_context_menu_share;
                    menu.add(4, itemIndex, 0, resId);
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean status = "com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action);
            if (!status) {
                status = "com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252389_activity_title);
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
        // The parent screen names come from the activity_000_classes string array.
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
     * Request code 50 comes back from the write-settings screen. If settings writes are now
     * allowed and a request is pending, it continues to the storage permission step; if they are
     * still refused, the pending pair is cleared. super runs for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionType != -1 && permissionTrack != -1) {
                        requestStoragePermission(permissionType, permissionTrack);
                    }
                } else {
                    permissionType = -1;
                    permissionTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands the playlist to the service and starts its current
     * index, or index 0 without a playlist. Pause and stop send service actions. Previous and next
     * go through the service only while it plays this list; otherwise they just move this list's
     * selection and redraw it.
     */
    @Override
    public void onClick(View target) {
        if (target != null) {
            int resId = target.getId();
            if (resId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    // The play intent carries TRACK_INDEX and PLAYER_TYPE 3, so the service starts
                    // at the track this screen has chosen.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int position;
                    if (currentPlaylist != null) {
                        position = currentPlaylist.getCurrentIndex();
                    } else {
                        position = 0;
                    }
                    intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", position);
                    intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            } else if (resId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (resId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (resId == R.id.prev) {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (currentPlaylist != null) {
                        // Only the selection moves here; nothing starts playing.
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (resId == R.id.next) {

                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (currentPlaylist != null) {
                        Playlist.AdvanceMode advanceMode = Playlist.AdvanceMode.MANUAL;
                        currentPlaylist.next(advanceMode);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (resId == R.id.indicator_shuffle) {
                // The button toggles between SEQUENTIAL and SHUFFLE and announces the new state in
                // a toast.
                Playlist.ShuffleMode currentMode = getPlaylistMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String toastMessage = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffleMode, toastMessage);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String toastMessage = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffleMode, toastMessage);
                }
            } else if (resId == R.id.indicator_repeat) {
                // Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a
                // playlist it starts from OFF.
                Playlist.RepeatMode currentMode = currentPlaylist != null ? currentPlaylist.repeatMode
                        : Playlist.RepeatMode.OFF;
                switch (currentMode) {
                    case OFF:
                        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String toastMessage = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, toastMessage);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        toastMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, toastMessage);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        toastMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, toastMessage);
                        break;
                }
            }
        }
    }

    /**
     * The item id is a playlist index and the group id selects the action, as encoded by
     * onCreateItemContextMenu. An item id of -1 and unknown groups go to super. Every handled
     * group reports consumed, even when it did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int resId;
        boolean consumed;
        AudioItem audioItem;
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Info for the chosen track is fetched behind progress dialog 3; its
                // onPrepareDialog starts the task for pendingTrack.
                case 6:
                    // Track info
                    if (currentPlaylist != null) {
                        audioItem = currentPlaylist.getItem(itemId);
                        if (audioItem != null) {
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Sound requests first need write access to system settings. With it they move on
                // to the storage permission step; without it the settings request is shown.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemId);
                        } else {
                            requestSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemId);
                        } else {
                            requestSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemId);
                        } else {
                            requestSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    // Share track
                    if (shareAllowed) {
                        if (currentPlaylist != null) {
                            audioItem = currentPlaylist.getItem(itemId);
                            if (audioItem != null) {
                                // The share text comes from buildNowPlayingText for the chosen
                                // track. The app-name text is used only when that text is empty.
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, defaultAccentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                resId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            resId = R.string.error_no_playlist;
                            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // The download is started with a PendingIntent that will later play the track at
                // itemId in this playlist. The play and load PendingIntents each take a fresh
                // request code from RequestCodes.next; PendingIntents with the same intent and
                // request code would otherwise match each other and be reused. When
                // audioCacheService is set it starts the download directly; otherwise a DOWNLOAD
                // intent with AUTOPLAY true goes to the cache service.
                case 11:
                    // Download to the cache and play when ready
                    if (currentPlaylist != null) {
                        audioItem = currentPlaylist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist playlist = currentPlaylist;
                            String audioTitle = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio252389_PlaylistManager.getActionPrefix());
                            if (audioTitle != null && !audioTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", audioTitle);
                            }
                            // A PendingIntent that loads the playlist file travels inside the play
                            // intent under PLAYLIST_LOAD_INTENT.
                            Intent loadIntent = Radio252389_PlaylistManager.createLoadIntent(this,
                                    "Radio252389_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                    RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                String eventName = getEventName();
                                String activityTitle = getActivityTitleForAnalytics();
                            } else {
                                resId = R.string.error_unable_to_start_audio_service;
                                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Downloads without playing. Live streams and items that are not downloadable are
                // skipped.
                case 12:
                    // Download to the cache
                    if (currentPlaylist != null) {
                        audioItem = currentPlaylist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs audioCacheService to be set; without it nothing is sent.
                case 13:
                    // Cancel download
                    if (currentPlaylist != null && audioCacheService != null) {
                        audioItem = currentPlaylist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Both groups play the chosen track through playTrack.
                case 14:
                case 15:
                    playTrack(itemId);
                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    break;
                // Acts only when the item is the current index of the list the service is playing;
                // any other item is ignored.
                case 16:
                    // Pause the current track
                    if (audioService != null && currentPlaylist != null
                            && currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Same guard as the pause case, so only the service's current track can be stopped
                // from its row.
                case 17:
                    // Stop the current track
                    if (audioService != null && currentPlaylist != null
                            && currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // If the item is the service's current track, playback is stopped and then its
                // cache size is set to 0. Other items only get the size reset, which needs
                // audioCacheService. The list is redrawn only when something was reset.
                case 18: {
                    boolean deleted = false;
                    if (audioService != null && currentPlaylist != null) {
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                                && currentPlaylist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setSize(currentPlaylist.getUri(itemId), 0);
                            }
                            deleted = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setSize(currentPlaylist.getUri(itemId), 0);
                            deleted = true;
                        }
                        if (deleted) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletion goes through audioCacheService, or through a DELETE intent to
                // AudioCacheService when that field is null.
                case 19:
                    // Delete the cached file
                    if (currentPlaylist != null) {
                        audioItem = currentPlaylist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.delete(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return super's answer directly and skip consumed = true.
                    return super.onContextItemSelected(item);
            }
            consumed = true;
        } else {
            consumed = super.onContextItemSelected(item);
        }
        return consumed;
    }

    /**
     * Sets up the controls, the list and the colours, restores saved dialog and status values, and
     * starts getting a playlist. The service bind happens later in onStart, so onCreate only
     * prepares currentPlaylist and autoPlayTrack for it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean trackInfoPending = false;
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        int resId = R.string.Radio252389_activity_title;
        setToolbarTitle(resId);
        int layoutId = R.id.music_controls;
        // The controls stub is inflated with the radio_controls layout; a null result hides the
        // stub.
        ViewStub musicControls = (ViewStub) findViewById(layoutId);
        if (musicControls != null) {
            layoutId = R.layout.radio_controls;
            musicControls.setLayoutResource(layoutId);
            // View.NO_ID keeps the id from the inflated view's own layout.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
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
            ImageButton imageButton = stopButton;
            imageButton.setOnClickListener(this);
        }

        layoutId = R.id.recycler;
        recyclerView = (RecyclerView) findViewById(layoutId);
        // recyclerView is dereferenced without a check, so the content layout must contain the
        // recycler id.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The accent colour is resolved once and feeds the app-name text used in share texts.
        if (defaultAccentColor == -1) {
            defaultAccentColor = AppInfo.getAccentColor(this);
        }
        // Saved values bring back the info dialog state, the failed stream URI, the title text and
        // the refresh flags. A saved pendingTrack marks info as pending, just like a dialog that
        // was showing.
        if (savedInstanceState != null) {
            boolean shouldShowTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = shouldShowTrackInfo;
            showingTrackInfo = shouldShowTrackInfo;
            String html = savedInstanceState.getString("LastBad7Html");
            lastBadHtml = html;
            AudioItem pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            pendingTrack = pendingItem;
            if (pendingTrack != null) {
                trackInfoPending = true;
            }
            html = savedInstanceState.getString("TrackInfoTitle");
            trackInfoTitle = html;
            html = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoAlbum = html;
            html = savedInstanceState.getString("TrackInfoArtist");
            trackInfoArtist = html;
            html = savedInstanceState.getString("TrackInfoYear");
            trackInfoYear = html;
            html = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoShoutcast = html;
            html = savedInstanceState.getString("TrackInfoDescription");
            trackInfoDescription = html;
            int scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            trackInfoScrollY = scrollY;
            html = savedInstanceState.getString("StatusText");
            statusText = html;
            if (statusText != null) {
                setTitleText(statusText);
            }
            boolean progress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            startProgressWhenReady = progress;
            boolean needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            needRefreshAction = needRefresh;
            boolean expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            playlistExpandable = expandable;
        }

        Intent intent = getIntent();
        // The launch extras are read only on a fresh start, so recreation does not replay an
        // auto-play track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        startFromBeginning = false;
        // When the manager is idle, an expandable list is loaded from the saved file, with maxAge
        // 0 if the info dialog was showing or pending and 86,400,000 ms otherwise. A fixed list is
        // built from the four resource arrays and shown at once.
        if (!Radio252389_PlaylistManager.isBusy(this)) {
            boolean expandable = Playlist.isExpandable(this, R.array.Radio252389_track_types,
                    R.array.Radio252389_track_files);
            playlistExpandable = expandable;
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 0;
                if (!showingTrackInfo && !trackInfoPending) {
                    maxAge = 24 * 60 * 60 * 1000;
                }
                startLoadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Radio252389/radio_playlist_44";
                resId = R.array.Radio252389_track_files;
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, resId,
                        R.array.Radio252389_track_titles, R.array.Radio252389_track_descriptions,
                        R.array.Radio252389_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = this.getClass().getName();
                Playlist playlist = resourceExpander.build();
                currentPlaylist = playlist;
                refreshList();
            }
        } else {
            // When the manager is busy, the playlist will arrive by broadcast. A fresh start only
            // recomputes the flags, recreation keeps the restored ones, and progress is shown if
            // an expansion is running.
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Radio252389_track_types,
                        R.array.Radio252389_track_files);
                playlistExpandable = expandable;
                needRefreshAction = expandable;
            }
            if (Radio252389_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        resId = R.id.contentAdLayout;
        LinearLayout contentAdLayout = (LinearLayout) findViewById(resId);
        AdManager.loadContentAd(this, contentAdLayout);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the toolbar theme's colour.
        resId = -1;
        applyThemeColors(resId);
    }

    /**
     * Dialog 2 shows the info layout with an OK button, and OK and cancel both clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog. Cancelling it stops the
     * running fetch, clears the pending fields and removes the dialog, so the next show builds a
     * new one.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case 2:
                // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                int resId = R.layout.audio_track_info;
                trackInfoView = inflater.inflate(resId, null);
                resId = R.string.track_info_dialog_title;
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(resId).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, onClick).setOnCancelListener(onCancel).create();
                break;
            case 3:
                // Progress while track info is loading
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Radio252389.this.pendingTask != null) {
                            boolean mayInterruptIfRunning = true;
                            Radio252389.this.pendingTask.cancel(mayInterruptIfRunning);
                            pendingTask = null;
                            pendingTrack = null;
                            Radio252389.this.removeDialog(3);
                        }
                    }
                };
                progressDialog.setOnCancelListener(cancelListener);
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * When shareMenuEnabled is set, the share action is pinned to the toolbar with its icon;
     * otherwise it is removed. The refresh entry is kept only when needRefreshAction is set, and
     * if showRefreshItem ran before the menu existed, its progress is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        int resId = R.menu.radio_list_options_menu;
        menuInflater.inflate(resId, menu);
        MenuItem shareMenuItem = null;
        if (shareMenuEnabled) {
            int shareId = R.id.share;
            shareMenuItem = menu.findItem(shareId);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    resId = R.drawable.ic_share_black_24dp;
                    shareMenuItem.setIcon(resId);
                }
            }
        } else {
            int shareId = R.id.share;
            menu.removeItem(shareId);
        }
        if (needRefreshAction) {
            int refreshId = R.id.refresh;
            refreshItem = menu.findItem(refreshId);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            int refreshId = R.id.refresh;
            menu.removeItem(refreshId);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        int resId = R.id.contentAdLayout;
        LinearLayout contentAdLayout = (LinearLayout) findViewById(resId);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Cancels the info fetch and drops the service reference before super finishes destruction.
     * Unbinding and unregistering are done in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            boolean mayInterruptIfRunning = true;
            pendingTask.cancel(mayInterruptIfRunning);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle entries change the mode silently and leave consumed false, so super's answer decides
     * the return value. Repeat entries act, and count as consumed, only when there is a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean consumed = false;
        int itemId = item.getItemId();
        Playlist.RepeatMode repeatMode = null;
        Playlist.ShuffleMode shuffleMode = null;
        String toastMessage = null;
        switch (itemId) {
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, toastMessage);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, toastMessage);
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    consumed = true;
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, toastMessage);
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    consumed = true;
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, toastMessage);
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    consumed = true;
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, toastMessage);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            // Refresh saves the scroll position and starts a new expansion; refreshList restores
            // that position when the new list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.share:
                // The share text is, in order of preference: the service's now-playing text when
                // it has a current track and that text is neither empty nor no_track, plus the URI
                // for a remote item; then the playlist's current item through buildNowPlayingText;
                // last, the app name. Example: service text "Song" on a remote item gives the
                // listening_to text for "Song", a space, then the item's URI.
                String nowPlaying = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (currentPlaylist != null) {
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    if (trackIndex != -1) {
                        AudioItem audioItem = currentPlaylist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(audioItem);
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, defaultAccentColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
        }
        if (consumed || super.onOptionsItemSelected(item)) {
            consumed = true;
        }
        return consumed;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and playlist state are saved on every pause, so they are kept when the
        // user leaves the screen.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the saved strings, and each of the five sections hides its heading,
     * line and text together when its string is empty. For dialog 3 the fetch for pendingTrack
     * starts here, because onPrepareDialog runs each time the progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            View view = trackInfoView;
            // When showingTrackInfo is false, the dialog's views are left as they were.
            if (showingTrackInfo && view != null) {
                int resId = R.id.title_text;
                TextView titleView = (TextView) view.findViewById(resId);
                if (titleView != null) {
                    String title;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        resId = R.string.track_has_no_title;
                        title = getString(resId);
                    }
                    titleView.setText(title);
                }
                View view1 = view.findViewById(R.id.artist_heading);
                View textView1 = view.findViewById(R.id.artist_line);
                resId = R.id.artist_text;
                TextView artistView = (TextView) view.findViewById(resId);
                String text = trackInfoArtist;
                int visibility = View.GONE;
                if (text == null || text.length() <= 0) {
                    if (view1 != null) {
                        view1.setVisibility(visibility);
                    }
                    if (textView1 != null) {
                        textView1.setVisibility(visibility);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(visibility);
                    }
                } else {
                    if (view1 != null) {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (textView1 != null) {
                        textView1.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(text);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                view1 = view.findViewById(R.id.album_heading);
                textView1 = view.findViewById(R.id.album_line);
                resId = R.id.album_text;
                TextView albumView = (TextView) view.findViewById(resId);
                text = trackInfoAlbum;
                visibility = View.GONE;
                if (text == null || text.length() <= 0) {
                    if (view1 != null) {
                        view1.setVisibility(visibility);
                    }
                    if (textView1 != null) {
                        textView1.setVisibility(visibility);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(visibility);
                    }
                } else {
                    if (view1 != null) {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (textView1 != null) {
                        textView1.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(text);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                view1 = view.findViewById(R.id.year_heading);
                textView1 = view.findViewById(R.id.year_line);
                resId = R.id.year_text;
                TextView yearView = (TextView) view.findViewById(resId);
                text = trackInfoYear;
                visibility = View.GONE;
                if (text == null || text.length() <= 0) {
                    if (view1 != null) {
                        view1.setVisibility(visibility);
                    }
                    if (textView1 != null) {
                        textView1.setVisibility(visibility);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(visibility);
                    }
                } else {
                    if (view1 != null) {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (textView1 != null) {
                        textView1.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(text);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                view1 = view.findViewById(R.id.shoutcast_heading);
                textView1 = view.findViewById(R.id.shoutcast_line);
                resId = R.id.shoutcast_text;
                TextView shoutcastView = (TextView) view.findViewById(resId);
                text = trackInfoShoutcast;
                visibility = View.GONE;
                if (text == null || text.length() <= 0) {
                    if (view1 != null) {
                        view1.setVisibility(visibility);
                    }
                    if (textView1 != null) {
                        textView1.setVisibility(visibility);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(visibility);
                    }
                } else {
                    if (view1 != null) {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (textView1 != null) {
                        textView1.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(text);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                view1 = view.findViewById(R.id.description_heading);
                textView1 = view.findViewById(R.id.description_line);
                resId = R.id.description_text;
                TextView descriptionView = (TextView) view.findViewById(resId);
                text = trackInfoDescription;
                visibility = View.GONE;
                if (text == null || text.length() <= 0) {
                    if (view1 != null) {
                        view1.setVisibility(visibility);
                    }
                    if (textView1 != null) {
                        textView1.setVisibility(visibility);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(visibility);
                    }
                } else {
                    if (view1 != null) {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (textView1 != null) {
                        textView1.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(text);
                        descriptionView.setVisibility(View.VISIBLE);
                        resId = R.id.scrollview;
                        final ScrollView scrollView = (ScrollView) view.findViewById(resId);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out. It
                            // happens only when the description section is visible.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio252389.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem pending = pendingTrack;
            if (pending != null) {
                // Live streams fetch statistics through StreamInfoTask2. If the URI is the one
                // that last failed, no request is made and the dialog opens with empty stats.
                if (pending.type.isLiveStream()) {
                    if (Radio252389.this.isNewHtml(pending.uri)) {
                        pendingTrack = pending;
                        StreamInfoTask2.DownloadListener2 trackInfoListener = new StreamInfoTask2.DownloadListener2() {
                            @Override
                            public final void onStreamStats(StreamStats trackInfo) {
                                showTrackInfo(pending, trackInfo);
                            }

                            @Override
                            public final void onError(String uri, int code) {
                                // Only ERROR_PARSE and ERROR_IO keep the URL in lastBadHtml.
                                if (code == StreamInfoTask2.ERROR_PARSE || code == StreamInfoTask2.ERROR_IO) {
                                    lastBadHtml = uri;
                                }
                                // On any error the pending fields are cleared, the progress dialog
                                // is removed and a toast is shown; no info dialog opens.
                                pendingTask = null;
                                pendingTrack = null;
                                Radio252389.this.removeDialog(3);
                                Toast.makeText(Radio252389.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        };
                        StreamInfoTask2 streamInfoTask = new StreamInfoTask2(trackInfoListener);
                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{pending.uri});
                    } else {
                        showTrackInfo(pending, StreamStats.empty());
                    }
                } else {
                    pendingTrack = pending;
                    TrackInfoListener trackInfoListener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            showTrackInfo(pending, info);
                        }
                    };
                    // The asset path is relative to the playlist folder when the folder is set:
                    // folder "sounds" and uri "a.mp3" give "sounds/a.mp3". Without a playlist no
                    // folder is added.
                    if (pending.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                        pendingTask = assetInfoTask;
                        try {
                            String path = pending.uri;
                            String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                            String filename = path;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + path;
                            }
                            // openFd throws IOException when the asset cannot be opened. The catch
                            // then shows the info dialog with empty tags instead of a toast.
                            assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio252389.this.removeDialog(3);
                                        setTrackInfoText(pending, StreamStats.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        Radio252389.this.showDialog(2);
                                    }
                                });
                            }
                        }
                        return;
                    } else {
                        // Other items are read by URI through StreamInfoTask.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoListener);
                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{pending.uri});
                    }
                }
            } else {
                // With nothing pending, for example after restoration without a saved track, the
                // progress dialog is removed on the next handler message.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 map to sound types 1, 2 and 4, as in requestStoragePermission, and the track
     * comes from permissionTrack. The pending pair is cleared for every code, handled or not,
     * granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array, which the system delivers when the request is
                // interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionType = -1;
        permissionTrack = -1;
    }

    /**
     * Only an expandable list is refreshed on return. An EXPANDED status starts a new expansion, a
     * SAVED status reloads the file with a 24-hour maxAge, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio252389_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    startLoadPlaylist(24 * 60 * 60 * 1000);
                }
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
     * Marks that state is being retained across a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the values that onCreate restores. The scroll position is stored only while the info
     * dialog is showing; otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            AudioItem audioItem = pendingTrack;
            outState.putParcelable("GettingTrackInfo", audioItem);
        }
        String html = lastBadHtml;
        outState.putString("LastBad7Html", html);
        boolean showingInfo = showingTrackInfo;
        outState.putBoolean("ShowingTrackInfo", showingInfo);
        if (showingInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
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
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        String title = statusText;
        outState.putString("StatusText", title);
    }

    /**
     * Binds the audio service once per start with the START action and PLAYER_TYPE 3, registers
     * the three local receivers, and refreshes the controls from any state already known.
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
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        IntentFilter intentFilter;
        if (audioReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
            String action = "com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED";
            intentFilter.addAction(action);
            action = "com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED";
            intentFilter.addAction(action);
            action = "com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED";
            intentFilter.addAction(action);
            action = "com.mivorio.dev542436.app514676.broadcast.ERROR";
            intentFilter.addAction(action);
            action = Intent.CATEGORY_DEFAULT;
            intentFilter.addCategory(action);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            intentFilter = new IntentFilter(
                    "com.mivorio.dev542436.app514676.Radio252389.PlaylistManager.broadcast.PLAYLIST_LOADED");
            String action = "com.mivorio.dev542436.app514676.Radio252389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            intentFilter.addAction(action);
            action = "com.mivorio.dev542436.app514676.Radio252389.PlaylistManager.broadcast.PLAYLIST_SAVED";
            intentFilter.addAction(action);
            action = "com.mivorio.dev542436.app514676.Radio252389.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            intentFilter.addAction(action);
            action = "com.mivorio.dev542436.app514676.Radio252389.PlaylistManager.broadcast.ERROR";
            intentFilter.addAction(action);
            action = Intent.CATEGORY_DEFAULT;
            intentFilter.addCategory(action);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshPlaybackState();

    }

    /**
     * Saves an expandable list unless the manager is still working. It then cancels the cache
     * sync, stops the blink, unbinds, unregisters the receivers, stops the progress loop, forgets
     * the cached views and hides refresh progress. The unbind also clears serviceBinding, so the
     * next onStart binds again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio252389_PlaylistManager.isWorking(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            boolean mayInterruptIfRunning = true;
            cacheSyncTask.cancel(mayInterruptIfRunning);
            cacheSyncTask = null;
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (serviceBound) {
            unbindService(serviceConnection);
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
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged. The text colour goes to
     * applyThemeColors, where -1 again means "use the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            int resId = R.id.music_controls;
            LinearLayout musicControls = (LinearLayout) findViewById(resId);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * audio_main is the content layout; onCreate relies on it containing the recycler view.
     */
    @Override
    protected void setContentView() {
        int layoutResourceId = R.layout.audio_main;
        setContentView(layoutResourceId);
    }

    /**
     * Without a TelephonyManager the device is treated as having telephony; otherwise any phone
     * type other than NONE counts.
     */
    private boolean hasTelephony() {
        Context context = this;
        String serviceName = Context.TELEPHONY_SERVICE;
        Object serviceObj = context.getSystemService(serviceName);
        TelephonyManager telephonyManager = (TelephonyManager) serviceObj;
        boolean telephony = true;
        if (telephonyManager != null) {
            telephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return telephony;
    }

    /**
     * False for a null URI and for the URI stored in lastBadHtml.
     */
    private boolean isNewHtml(String urlToken) {
        return urlToken != null && !urlToken.equals(lastBadHtml);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, and ignores every broadcast unless the
     * service plays this screen's list. STATE_CHANGED drives the buttons, time, blink and title.
     * POSITION_CHANGED moves the seek bar and the time. NOW_PLAYING_TEXT_CHANGED and ERROR set the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String stateText;
            final String action = intent.getAction();
            boolean status = isPlaybackActive();
            if (!status) {
                return;
            }
            status = "com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action);
            if (status) {
                String extra = "com.mivorio.dev542436.app514676.extra.STATE";
                stateText = intent.getStringExtra(extra);
                String extra1 = "com.mivorio.dev542436.app514676.extra.PLAYER_TYPE";
                int playerType = intent.getIntExtra(extra1, 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            String nowPlayingText = audioService.getNowPlayingText();
                            setTitleText(nowPlayingText);
                        }
                        // Preparing already shows the pause button and resets the time to "0:00".
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A stopped service blanks a real title; a title that already shows
                        // no_track is kept.
                        if (statusText != null
                                && !statusText.equals(Radio252389.this.getString(R.string.no_track))) {
                            String newTitle = "";
                            setTitleText(newTitle);
                        }
                        break;
                    case Playing:
                        refreshPlaybackState();
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // After any state change the list is redrawn, so each row follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // For POSITION_CHANGED, the SEEK_POSITION extra, 0 when missing, is formatted for
                // the label.
                status = "com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action);
                if (status) {
                    if (seekBar != null) {
                        int seekPosition;
                        String extra = "com.mivorio.dev542436.app514676.extra.SEEK_POSITION";
                        seekPosition = intent.getIntExtra(extra, 0);
                        seekBar.setProgress(seekPosition);
                        stateText = TimeFormatter.format(seekPosition);
                        setTimeText(stateText);
                    } else {
                        int seekPosition;
                        String extra = "com.mivorio.dev542436.app514676.extra.SEEK_POSITION";
                        seekPosition = intent.getIntExtra(extra, 0);
                        stateText = TimeFormatter.format(seekPosition);
                        setTimeText(stateText);
                    }
                } else {
                    status = "com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action);
                    if (status) {
                        String extra = "com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT";
                        stateText = intent.getStringExtra(extra);
                        // Empty text becomes no_track. Non-empty text is blanked while the service
                        // is stopped and a real title is showing, which matches the Stopped case.
                        if (stateText != null && stateText.length() != 0) {
                            if (audioService != null
                                    && audioService.getState() == AudioService.PlaybackState.Stopped
                                    && statusText != null
                                    && !statusText.equals(Radio252389.this.getString(R.string.no_track))) {
                                stateText = "";
                            }
                        } else {
                            stateText = Radio252389.this.getString(R.string.no_track);
                        }
                        setTitleText(stateText);
                    } else {
                        status = "com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action);
                        if (!status) {
                            // ERROR shows its message as the title when one is present;
                            // TRACK_CHANGED passes through with no change.
                            status = "com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action);
                            if (status) {
                                String extra = "com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE";
                                String message = intent.getStringExtra(extra);
                                if (message != null) {
                                    setTitleText(message);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The pause button shows only when playing is true and the service plays this list; otherwise
     * the play button shows. Both buttons are looked up lazily if onCreate did not find them.
     */
    private void updatePlayButtons(boolean playing) {
        int resId;
        boolean playingSelection = playing && isPlaybackActive();
        if (playButton == null) {
            resId = R.id.play;
            playButton = (ImageButton) findViewById(resId);
        }
        if (playButton != null) {
            if (playingSelection) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            resId = R.id.pause;
            pauseButton = (ImageButton) findViewById(resId);
        }
        if (pauseButton != null) {
            if (playingSelection) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Applies results from the playlist manager. LOADED and EXPANDED replace currentPlaylist with
     * the manager's list, keep the repeat and shuffle modes, merge it into the service and refresh
     * the list. LOADED also saves the file and refreshes playback state, while EXPANDED hides
     * refresh progress. NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING
     * hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            String stateNameString;
            final String action = intent.getAction();
            boolean status = "com.mivorio.dev542436.app514676.Radio252389.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            if (status) {
                // updateService is decided before currentPlaylist is replaced, so it compares the
                // service's playlist with the playlist this screen held until now. It is false
                // when there is no service or the service holds a different playlist. A service
                // with no playlist counts as free.
                updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                    updateService = false;
                }
                repeatMode = currentPlaylist != null && currentPlaylist.repeatMode != null ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();
                Playlist playlist = Radio252389_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // The manager's playlist replaces this screen's. Repeat keeps the current
                    // list's mode, and shuffle comes from getPlaylistMode.
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // mergePlaylist runs before refreshList, so the adapter receives a list whose
                    // current index already follows the service.
                    mergePlaylist(currentPlaylist);
                    Radio252389.this.refreshList();
                    // The freshly loaded list is written back to the file at once.
                    savePlaylistFile();
                    // audioService is non-null here, because updateService is always false when it
                    // is null.
                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackState();
                    // Paused playback of this list restarts the blink, as in onServiceConnected.
                    if (audioService != null && isPlaybackActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else {
                status = "com.mivorio.dev542436.app514676.Radio252389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        .equals(action);
                if (status) {
                    // A list that could not be loaded is rebuilt by expansion.
                    expandPlaylist();
                } else {
                    status = "com.mivorio.dev542436.app514676.Radio252389.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                            .equals(action);
                    if (status) {
                        // Same service test as in the loaded case, made before currentPlaylist is
                        // replaced.
                        updateService = true;
                        if (audioService == null
                                || audioService.getPlaylist() != null
                                && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                            updateService = false;
                        }
                        repeatMode = currentPlaylist != null && currentPlaylist.repeatMode != null ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
                        shuffleMode = getPlaylistMode();
                        final Playlist playlist = Radio252389_PlaylistManager.getCurrentPlaylist();
                        if (playlist != null) {
                            currentPlaylist = playlist;
                            currentPlaylist.repeatMode = repeatMode;
                            currentPlaylist.shuffleMode = shuffleMode;
                            mergePlaylist(currentPlaylist);
                            Radio252389.this.refreshList();
                            if (updateService) {
                                audioService.setPlaylist(currentPlaylist);
                                audioService.playerType = 3;
                            }
                        }
                        // Progress is hidden even when the manager returned no playlist.
                        hideRefreshItem();
                    } else {
                        status = "com.mivorio.dev542436.app514676.Radio252389.PlaylistManager.broadcast.PLAYLIST_SAVED"
                                .equals(action);
                        if (!status) {
                            status = "com.mivorio.dev542436.app514676.Radio252389.PlaylistManager.broadcast.ERROR"
                                    .equals(action);
                            if (status) {
                                String extra = "com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS";
                                stateNameString = intent.getStringExtra(extra);
                                if (stateNameString != null) {
                                    // valueOf throws for a status name that is not a
                                    // PlaylistStatus.
                                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(stateNameString);
                                    switch (playlistStatus) {
                                        case ERROR_EXPANDING:
                                            hideRefreshItem();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
