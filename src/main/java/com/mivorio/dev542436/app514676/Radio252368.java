/*
 * Runs a screen that lists audio tracks and streams, plays them through a bound AudioService and
 * manages downloads through AudioCacheService. The list is either built at once from resource
 * arrays or, when it is expandable, loaded, expanded and saved by intents to
 * Radio252368_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. AudioServiceReceiver turns playback broadcasts into button, title, time
 * and seek bar changes, but only while the service holds the same list as this screen. The context
 * menu can set a track as ringtone, notification or alarm sound through a two-step permission
 * chain, share it, or open a track info dialog that a background task fills. onStart registers the
 * receivers and binds the service and onStop undoes both, while the track info state survives
 * recreation through the saved instance bundle.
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
import android.widget.AdapterView;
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
 * Besides handling the player buttons, the activity takes the adapter's item click and context
 * menu callbacks; refreshList passes this activity three times to the PlaylistAdapter constructor.
 */
public class Radio252368 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Managed dialog ids. DIALOG_PROGRESS shows first while info loads; onPrepareDialog starts the
     * fetch, and showTrackInfo then removes it and shows DIALOG_TRACKINFO.
     */
    private static final int DIALOG_TRACKINFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen that requestWriteSettingsPermission opens;
     * onActivityResult matches it to resume the sound-setting chain.
     */
    final private static int REQUEST_SETTINGS_MODIFIED = 50;

    /**
     * Static, so every instance of this screen asks the same checker in isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * -1 means not yet known; onCreate fills it from AppInfo, and the share fallback passes it to
     * AppInfo.getAppName.
     */
    int accentColor = -1;

    // Permission type (context menu group) and track of the pending ringtone request
    private int pendingPermissionType = -1;
    /**
     * -1 in both fields means no request is pending. Every way out of the permission chain,
     * whether done, denied or cancelled, sets both back to -1.
     */
    private int pendingPermissionTrack = -1;

    /**
     * Last toolbar background from onToolbarSwatchReady, also painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * True when the track arrays need the playlist manager to expand them. It decides whether
     * onCreate loads through the manager or builds the list directly, and it gates saving in
     * onStop and reloading in onRestart. Kept in the saved bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both service and list are ready; onServiceConnected or
     * refreshList clears it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Menu item whose action view is expanded as a progress display while the list is being
     * expanded; null before the menu exists or when the refresh action was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed, so
     * onCreateOptionsMenu can apply it later; survives recreation through the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true only for expandable lists.
     */
    private boolean needRefreshAction;

    /**
     * Background reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask syncTask;
    private TrackInfoLoader trackInfoDialogTask;

    /**
     * Replaced in onStart from PodcastPreferences each time the screen becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused so that quick successive messages replace each other instead of queuing
     * up.
     */
    private Toast toast = null;
    /**
     * Starting value only; applyThemeColor replaces both colours from the toolbar theme or from
     * the swatch.
     */
    private int textColor = -536870913;
    private int textColorSelected = -536870913;

    // Player control
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Player status display
    private SeekBar seekBar;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing so onSaveInstanceState
     * can store it; the receivers compare it with the no_track string.
     */
    private String statusText;
    private TextView trackTitleView;
    /**
     * Found lazily by setTimeText. progressUpdater posts itself on this view and the blink timer
     * toggles its visibility.
     */
    private TextView timeCurrentView;

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart only while null, then unregistered and
     * nulled in onStop, so a receiver is never registered twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    // Broadcast manager
    private LocalBroadcastManager broadcastManager;

    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy; most methods check it for
     * null because it is missing until the connection arrives.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Marks that a bind was requested, so onStart does not bind a second time before the
     * connection arrives; onStop resets it along with serviceBound.
     */
    private boolean serviceStarted = false;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * The list this screen shows. It may be swapped for the service's own copy on connect, or for
     * the manager's loaded copy when a broadcast arrives.
     */
    private Playlist playlist;

    /**
     * These flags control which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; the three sound flags start false and share starts true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    /**
     * Gates the share entry in the track context menu.
     */
    private boolean shareAllowed = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the share item in the action bar or removes it.
     */
    private boolean shareVisible = true;

    /**
     * Created while the activity is constructed, so it uses the main looper; posts from task
     * callbacks in showTrackInfo and onPrepareDialog therefore run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation read from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is read only on
     * a fresh start, so recreating the screen does not replay it; it is played once list and
     * service are both ready, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Inflated once in onCreateDialog and filled again by onPrepareDialog each time the info
     * dialog is shown.
     */
    private View trackInfoView;
    /**
     * The dialog contents live in fields so that onPrepareDialog can fill the view and
     * onSaveInstanceState can carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before DIALOG_PROGRESS is shown and cleared when
     * the info arrives, fails or is cancelled. It is parcelled in the bundle, and onCreate then
     * reloads the list at once.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch; cancelled with interrupt from the progress dialog's cancel listener
     * and from onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose stats failed with an I/O or parse error; isNewHtml
     * compares against it so that stream is not fetched again. Declared volatile so a write made
     * on one thread is visible on the others.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be up; the OK button and cancel clear it. When
     * restored as true, onCreate reloads the list with no age allowance.
     */
    boolean showingTrackInfo;

    /**
     * Hands this screen's list to the playing service, or adopts the service's copy, then starts
     * any pending auto play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service through serviceRef; later steps check audioService
            // for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The UI refresh comes first so buttons and time match the service before the list is
            // synced below.
            updatePlaybackUi();
            // A paused session of this same list brings back the blinking time display.
            if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                startBlinking();
            }

            // A service that already holds a non-empty list matched by isSamePlaylist becomes the
            // owner: this screen adopts that object so both share one current index and player
            // state. A service holding a different non-empty list keeps it; only playTrack or the
            // play button replaces it.
            if ((playlist != null) && (audioService != null))
            {
                Playlist altPlaylist = audioService.getPlaylist();
                if ((altPlaylist != null) && (altPlaylist.size() != 0))
                {
                    // If the current playlist matches the one running in the service, use the service's copy
                    if (playlist.isSamePlaylist(altPlaylist))
                    {
                        // From here on both references point at one list object, so index changes
                        // made by the service show up in this screen's list.
                        playlist = altPlaylist;

                        // Player type 3 goes with every hand-off to the service in this class,
                        // together with turning the service's own auto play off.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // The adapter must show the adopted object too, or row highlighting would
                        // follow the old copy.
                        PlaylistAdapter previousAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (previousAdapter != null)
                        {
                            previousAdapter.setPlaylist(altPlaylist);
                        }
                    }
                }
                else
                {
                    // Branch for a service with no list or an empty one: it takes this screen's
                    // list as is.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Any pending play position track?
                if (autoPlayTrack >= 0)
                {
                    // autoPlayTrack wins over autoPlayPending; the early return skips the generic
                    // start from track 0.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending)
                {
                    // Only reached when no specific track was requested; the pending flag is
                    // cleared so a later refreshList does not start playback again.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Loads the shared audio_cache.dat record first and then switches the cache service to
            // this screen's own file; switching first would leave the shared record unread.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.preload("audio_cache.dat");

            // Song cache manager
            audioCacheService.switchTo("Radio252368_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            trackInfoDialogTask = null;
        }
    };

    // Blinking
    private boolean timeBlinkOn = false;
    /**
     * Each tick flips the time view between visible and invisible. stopBlinking forces it back to
     * visible, so stopping never leaves the time hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Polls the service once a second and updates the seek bar, when present, and the time text.
     * It posts itself again only while the service is playing, so a pause or stop ends the loop
     * after at most one more tick.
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
                    // getPosition returns -1 when there is no position; that case shows 0:00
                    // instead of a formatted time.
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        // The -1 goes to the seek bar unchanged; ProgressBar.setProgress clamps
                        // values below zero to zero.
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Re-posting on the seek bar or the time view keeps the loop tied to the
                        // view lifecycle; updatePlaybackUi and onStop remove it by the same
                        // Runnable.
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else
                {
                    // Same polling without a seek bar, which onStop nulls and resetProgress looks
                    // up again.
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one item: the title, then whichever of album, artist and year exist
     * inside parentheses, then the uri for remote items. An item without a title gives only its
     * uri, and a null item gives empty text. The result always goes through the listening_to
     * format string, and callers still fall back to the app name when it comes out empty.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String name = item.title;

            if ((name != null) && (name.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                // Each part counts only when it is non-null and non-empty; an empty year string is
                // treated like a missing one.
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // Example: title Song, no album, artist Band, year 1999 gives "Song (Band, 1999)";
                // with only an album Live it gives "Song (Live)".
                if ((hasAlbum) || (hasArtist) || (hasYear))
                {
                    name += " (";
                    if (hasAlbum)
                    {
                        name += album;
                        if (hasArtist)
                        {
                            name += ", " + artist;
                        }
                        if (hasYear)
                        {
                            name += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        name += artist;
                        if (hasYear)
                        {
                            name += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        name += year;
                    }
                    name += ")";
                }

                // Remote items add their uri after a space, for example "Song (Band) " followed by
                // the stream uri.
                if (item.isRemote())
                {
                    if (name.length() > 0)
                    {
                        name += " ";
                    }
                    name += item.uri;
                }

                text = name;
            }
            else
            {
                // An item without a title falls back to its uri; if that is empty too the text
                // stays empty.
                String url = item.uri;
                if ((url != null) && (url.length() > 0))
                {
                    text = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * Second step of the sound-setting chain, reached once WRITE_SETTINGS is available. It stores
     * the type and track, then acts at once if storage writing is already granted; otherwise it
     * shows a rationale dialog or asks for the permission with the type as request code, so
     * onRequestPermissionsResult can tell the sound types apart. Types 1, 2 and 3 mean ringtone,
     * notification and alarm; any other value does nothing.
     */
    private void checkStoragePermission(int permissionType, int trackIndex)
    {
        // The pending pair must be stored before any dialog or request, because the callbacks read
        // it back rather than taking parameters.
        pendingPermissionType = permissionType;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // One listener serves both buttons of the rationale dialog, since
                // showConfirmDialog gives the same listener to OK and Cancel.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            // Declining the explanation ends the chain, so the pending pair is
                            // cleared.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                return;

                            // Accept
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored type, 1 to 3, which
                                // onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Radio252368.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                return;

                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                return;
                        }
                    }
                };

                // Back press or a touch outside cancels the dialog without a button, so the
                // pending pair is cleared here as well.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                // The early return keeps the pending pair set until the dialog's listener or the
                // permission result resolves it.
                showConfirmDialog(message, clickListener, cancelListener);
                return;
            }

            // Request the permission. The result will be received in onRequestPermissionsResult().
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionType);
            // The pending pair stays set here, because onRequestPermissionsResult reads the track
            // from it.
            return;
        }

        // Reached only when storage writing is already granted, so the sound is set at once.
        switch (permissionType)
        {
            case 1:
                handleRingtoneAction(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                handleRingtoneAction(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                handleRingtoneAction(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // The synchronous path is finished, so nothing stays pending.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON list with the given age limit. The answer
     * arrives as PLAYLIST_LOADED, which replaces the list, or PLAYLIST_NOT_LOADED, which falls
     * back to expandPlaylist. onCreate passes 0 when track info is being restored, and a one-day
     * limit otherwise.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // The action and extras use the manager's own names; the same JSON file name appears in
        // savePlaylist, expandPlaylist and the download case, so all of them read and write one
        // file.
        final Intent loadIntent = new Intent("com.mivorio.dev542436.app514676.Radio252368.PlaylistManager.action.LOAD", null, this, Radio252368_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252368_playlist.json");
        loadIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Called from a task callback with the fetched info. The task fields are cleared at once; the
     * dialog work is posted to the main handler, which removes the progress dialog, fills the info
     * fields and shows DIALOG_TRACKINFO. StreamStats from live streams add a song title and status
     * lines, while other TrackInfo values supply artist, album and year.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info)
    {
        // Only live streams deliver StreamStats; the null path from a failed asset open and file
        // info both give null here.
        final StreamStats stats = info instanceof StreamStats ? (StreamStats) info : null;
        // Clearing these first keeps the progress dialog's cancel listener from cancelling a task
        // that has already finished.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed, not only dismissed, so the next info request
                    // creates it fresh and onPrepareDialog runs again.
                    removeDialog(DIALOG_PROGRESS);

                    String shoutcast = "";
                    // StreamStats.empty() is compared by identity; it is the value onPrepareDialog
                    // passes for a stream that failed before, and it yields a title-only dialog.
                    if (stats != null && stats != StreamStats.empty())
                    {
                        String separator = System.getProperty("line.separator");

                        // Example: item title Radio One and song title Tune give "Radio One", two
                        // line breaks, then "Tune".
                        trackInfoTitle = item.title;

                        if (stats.getSongTitle().length() > 0)
                        {
                            trackInfoTitle += separator + separator + stats.getSongTitle();
                        }

                        // A non-zero status reads as online; the listener counts and bitrate
                        // follow on their own lines.
                        shoutcast += Radio252368.this.getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += separator + Radio252368.this.getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
                        shoutcast += separator + Radio252368.this.getString(R.string.metadata_peak_listeners, stats.peakListeners);
                        shoutcast += separator + Radio252368.this.getString(R.string.metadata_max_listeners, stats.maxListeners);
                        shoutcast += separator + Radio252368.this.getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    else
                    {
                        shoutcast = "";
                        trackInfoTitle = item.title;
                    }
                    // An empty string makes onPrepareDialog hide the whole stream status section.
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year come from a file's tags; a stream has none, so
                    // onPrepareDialog hides those rows and only the title, stream status and
                    // description show.
                    trackInfoArtist = info != null ? info.artist : "";
                    // A null info, as after a failed asset open, leaves artist, album and year
                    // empty, and their rows are hidden.
                    trackInfoAlbum = info != null ? info.album : "";
                    trackInfoYear = info != null ? info.year : "";
                    trackInfoDescription = item.description;
                    // A fresh dialog always opens scrolled to the top; only a recreated one
                    // restores its saved offset.
                    trackInfoScrollY = 0;

                    // Set before showDialog so onPrepareDialog, which checks this flag, fills the
                    // view.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);

                    // noinspection ResultOfMethodCallIgnored
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on this screen's list and on the service's list, which may be a
     * separate object. The mode's enum name is stored under PLAYLIST_MODE and a toast is shown if
     * a message was given. The menu callers pass null to stay silent, and the shuffle button
     * passes a message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        // The service's list is updated on its own because, after a load, this screen and the
        // service can hold different objects for the same list.
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                // Storing name() means a later valueOf must see the exact constant spelling.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously on the calling thread and returns only after the
                // preference file is updated.
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Same pattern as setPlaylistMode, except that the service gets the mode through setRepeatMode
     * rather than through its list; the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by the which argument; a back press
     * or an outside touch reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause instead of play only when playing is true and the service holds this screen's
     * list, so playback of another list leaves play visible here. Both buttons are found lazily
     * and a missing one is skipped.
     */
    private void updateControls(boolean playing)
    {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
                // Early return once pause is shown; the line below hides it in every other case.
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False without a cache service or with a null or empty name; otherwise it checks the file on
     * disk at the path the cache service gives for that name.
     */
    private boolean isCacheFileAvailable(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * True unless the uri is null or equals the last failed stream uri; onPrepareDialog uses it to
     * avoid fetching that stream's stats again.
     */
    private boolean isNewHtml(String uri)
    {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * First step of the sound-setting chain. It stores the pending pair, explains the need and, on
     * OK, opens the system page where the user can allow this app to write settings.
     * onActivityResult picks up from REQUEST_SETTINGS_MODIFIED. Callers check canWriteSettings
     * first, so this always shows the dialog.
     */
    private void requestWriteSettingsPermission(int permissionType, int trackIndex)
    {
        pendingPermissionType = permissionType;
        pendingPermissionTrack = trackIndex;
        // Cancel or any other button ends the chain; OK keeps the pair for onActivityResult.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        return;

                    // Accept
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri points the settings page at this app's own entry; it
                        // must equal the application id.
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                        // startActivityForResult routes the return to onActivityResult with code
                        // 50.
                        startActivityForResult(settingsIntent, REQUEST_SETTINGS_MODIFIED);
                        return;

                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        return;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };

        // showConfirmDialog hands the same click listener to OK and Cancel.
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, clickListener, cancelListener);
    }

    // Carries the playing position over to a newly loaded copy of the playlist before handing it to the service
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a bound service or a new list; the service is not given a null
        // list.
        if ((audioService != null) && (newPlaylist != null))
        {
            // Without a list in the service, the index and state steps are skipped and the new
            // list is handed over as it is.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service's list equals this screen's current list, the index work is
                // skipped and only the player state is copied.
                if (!servicePlaylist.equals(playlist))
                {
                    // A service playing an unrelated list keeps it; the new list is not handed
                    // over at all.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service's own index is trusted if it still points at the service's
                    // current item.
                    int index = servicePlaylist.getCurrentIndex();
                    // Otherwise the current item is searched for in the new list, first as an item
                    // and then by uri. Example: if a reload moved the playing stream from row 2 to
                    // row 5, indexOf returns 5; if neither search finds it, the index stays -1.
                    if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An invalid index, such as -1, leaves the new list's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the new list shows the same playing or paused
                // status as the service.
                newPlaylist.playerState = audioService.getState();
            }
            // The service always receives the new list unless the early return above was taken.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored; the single toast is created on first use and only its
     * text changes afterwards.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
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
     * -1 means derive the text colour from the toolbar theme; when no theme is found the previous
     * textColor stays. textColorSelected starts as the text colour and is replaced by the theme's
     * accent when there is one. The result then tints play, pause and stop and colours the title
     * and time text.
     */
    private void applyThemeColor(int textColor)
    {
        // Called with -1 from onCreate, and with the swatch colour, which may also be -1, from
        // onToolbarSwatchReady.
        if (textColor == -1)
        {
            int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (styleId != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
                this.textColor = textColor;
            }
        }
        else
        {
            this.textColor = textColor;
        }
        // The selected colour defaults to the plain text colour before the accent lookup below.
        textColorSelected = this.textColor;

        int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (styleId != 0)
        {
            // getAccentColor receives textColor as its fallback value.
            textColorSelected = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, styleId), this.textColor);
        }

        // Apply to player elements
        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            // SRC_IN keeps each icon's alpha shape and paints it in the one colour.
            playView.setColorFilter(this.textColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(this.textColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(this.textColor);
        }
        final TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(this.textColor);
        }
        final ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
        {
            stopView.setColorFilter(this.textColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Last step after both permissions. It checks in turn that external storage is mounted, that a
     * list exists, that the index is valid with an item, that the item is not a live stream, and
     * that a ringtone is only set on a device with a phone. Any failed check shows a long toast.
     * Otherwise SetRingtoneService receives the item, the list folder and the type, and its result
     * broadcast reaches SetRingtoneReceiver.
     */
    private void handleRingtoneAction(int trackIndex, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                // An invalid index leaves item null and gives the could-not-get-item toast below.
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null)
                {
                    // Live streams have no file to use as a sound, so they are refused with the
                    // type's name in the message.
                    if (item.type.isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // still work without a phone.
                        if ((!isTelephonyAvailable()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", item);
                            // The list folder travels along because the item uri is relative to
                            // it; onPrepareDialog builds asset paths the same way.
                            ringtoneIntent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        }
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
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is found lazily because the controls are inflated from a ViewStub in onCreate.
     */
    private void setTimeText(String timeText)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Marks the index as current, then proceeds only if the adapter returns an item and the
     * service exists. It hands the list to the service and starts the play action with the index.
     * If the service is not bound yet, the same intent is used to bind and onServiceConnected
     * later refreshes the UI; otherwise the UI is refreshed here.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            // The current index is set even when playback cannot start, so the row selection still
            // moves.
            playlist.setCurrentIndex(trackIndex);
        }
        // The item is taken from the adapter rather than the list; a null adapter means nothing is
        // played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // The action string comes from the service, so this works with whatever play action it
            // defines.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi, which only sets the title
            // while the view is null, fetch the new now-playing text.
            trackTitleView = null;

            // serviceStarted stops onStart from requesting a second bind while this one is
            // pending.
            if (!serviceBound)
            {
                serviceStarted = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Updates display elements and restarts progress calls
            updatePlaybackUi();
        }
    }

    /**
     * Stores the text first so the saved state keeps it even when the view does not exist yet.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws, and callers only
     * pass the alarm, notification and ringtone constants.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        int messageId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(messageId);
    }

    /**
     * Returns "radio_event": the lowercased "Radio" plus "_event".
     */
    private static String eventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Sets, through the manager's static setter, a list built from name and modes only, then asks
     * the manager to expand it from the four track resource arrays and save the result to the JSON
     * file. Refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides
     * it.
     */
    private void expandPlaylist()
    {
        // Uses the application context, so the intent does not hold a reference to this activity.
        final Intent expandIntent = new Intent("com.mivorio.dev542436.app514676.Radio252368.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio252368_PlaylistManager.class);

        Playlist.PlaylistExpander pl = new Playlist.PlaylistExpander(this);
        pl.name = "Radio252368/radio_playlist_29";
        pl.loadMode = Playlist.LoadMode.AUTOMATIC;
        // The shuffle mode carries over from the current list or service, while repeat always
        // starts OFF here; the receiver later copies the old list's repeat mode back.
        pl.shuffleMode = getPlaylistMode();
        pl.repeatMode = Playlist.RepeatMode.OFF;
        pl.ownerClassName = getClass().getName();
        // The list description is passed through the static setter before the service starts,
        // because the intent carries only resource ids and options.
        Radio252368_PlaylistManager.setCurrentPlaylist(pl.build());

        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252368_track_files);
        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252368_track_titles);
        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252368_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252368_track_types);

        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252368_playlist.json");
        // The manager is asked to save right after expanding; the PLAYLIST_EXPANDED handler
        // therefore does not call savePlaylist.
        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // If the menu does not exist yet, this only sets startProgressWhenReady.
        showRefreshAction();
    }

    /**
     * Builds the adapter on the first call and otherwise swaps the list into the existing one,
     * then restores the saved scroll. With both list and service ready, a pending autoPlayTrack or
     * autoPlayPending starts playback only when the service is stopped, or paused on a different
     * list, so a pause of this same list is not overridden. After either attempt the pending
     * values are cleared.
     */
    private void refreshList()
    {
        // Without a RecyclerView nothing happens, and the auto play requests stay pending.
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252368));
        }
        else
        {
            PlaylistAdapter previousAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (previousAdapter != null)
            {
                previousAdapter.setPlaylist(playlist);
            }
        }
        // Runs after the adapter holds the list, otherwise there would be no rows to scroll to.
        restoreScrollPosition();

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                // Example: the service is paused on this same list, so matchingPlaylist is true
                // and no track is started; paused on another list, the requested track plays.
                boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if ((audioService.isStopped()) ||
                        ((audioService.isPaused()) && (!matchingPlaylist)))
                {
                    playTrack(autoPlayTrack);
                }
                // Reset whether or not the track played, so a later refresh does not try again.
                autoPlayTrack = -1;
            }
            // Playlist was refreshed, so continue auto play if it was pending
            else if (autoPlayPending)
            {
                boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if ((audioService.isStopped()) ||
                        ((audioService.isPaused()) && (!matchingPlaylist)))
                {
                    playTrack(0);
                }
            }
            else
            {
                // Nothing was pending, so autoPlayPending is left alone.
                return;
            }

            // Reached after either auto play branch, whether or not playback started.
            autoPlayPending = false;
        }
    }

    /**
     * A preference file named after AudioActivity, separate from the per-activity file used for
     * the scroll position, holding the shuffle and repeat mode names.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Picks the shuffle mode from this screen's list, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode;

        shuffleMode = null;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * getPreferences uses a file private to this activity class; with no saved value the list
     * scrolls to the top.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row and, when there is a list, its player state name and
     * current index, which may be -1. onPause and the refresh menu action call this.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            // Returns -1 when no row is fully visible, for example when one tall row is partly
            // scrolled out.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // If nothing is completely visible, default to the top
            if (listIndex == -1)
            {
                listIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null)
                {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit makes the values durable before onPause returns.
                    edit.commit();
                }
            }
        }
    }

    /**
     * Both the timer and the view must exist; the view is then forced visible so blinking never
     * ends in the hidden phase.
     */
    private void stopBlinking()
    {
        if ((blinkTimer != null) && (timeCurrentView != null))
        {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * "Playing" here only means the service holds the same list according to isSamePlaylist,
     * whatever its state; false when either side is missing.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean isPlaying = false;
        if ((audioService != null) && (playlist != null))
        {
            isPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()));
        }
        return isPlaying;
    }

    /**
     * Settings.System.canWrite exists only from API 23; earlier versions report true because
     * WRITE_SETTINGS does not need runtime approval there.
     */
    private boolean canWriteSettings()
    {
        boolean writeSettingsGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            writeSettingsGranted = Settings.System.canWrite(this);
        }
        return writeSettingsGranted;
    }

    /**
     * Zeros the seek bar and shows 0:00; the seek bar is found again here because onStop nulls it.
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
     * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE reports no telephony,
     * as on devices without a phone.
     */
    private boolean isTelephonyAvailable()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null)
        {
            return !(manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
        }
        return true;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount reports unavailable.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expanding the refresh item's action view shows progress. Without a menu the request is
     * remembered and onCreateOptionsMenu applies it.
     */
    private void showRefreshAction()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag, so a menu created later does not show stale progress.
     */
    private void hideRefreshAction()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Acts only while the service holds this list. The title is set only when trackTitleView is
     * null, which is the case after playTrack or onStop cleared it. The time comes from the
     * service position, the progress loop restarts while playing, and the play and pause buttons
     * follow the playing state.
     */
    private void updatePlaybackUi()
    {
        if ((audioService != null) && isPlayingThisPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                // While the view is cached the title is left alone, so NOW_PLAYING_TEXT broadcasts
                // are not overwritten on every refresh.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null)
                    {
                        // Removing before posting keeps exactly one progress loop running even
                        // when this runs several times in a row.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }

            // Runs even when there is no current track, so the buttons still match the service.
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Hands this screen's list to the manager through the static setter and asks it to write the
     * same JSON file that loadPlaylist reads. onStop calls this when the list is expandable and
     * the manager is idle; the PLAYLIST_LOADED handler calls it too.
     */
    private void savePlaylist()
    {
        final Intent saveIntent = new Intent("com.mivorio.dev542436.app514676.Radio252368.PlaylistManager.action.SAVE", null, this, Radio252368_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252368_playlist.json");
        Radio252368_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public final void onItemClick(int position)
    {
        // RecyclerView reports -1 for a position that no longer maps to a row; such clicks are
        // ignored.
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    // Context menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Entries are added only for a valid index. Every entry's item id is the track position,
        // which onContextItemSelected reads back as the index, and its group id picks the action.
        if ((playlist != null) && (playlist.isValidIndex(position)))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the list returns an item; a null item still gets
                // the sound and share entries.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in handleRingtoneAction.
            if (ringtoneAllowed && isTelephonyAvailable())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio252368_activity_title);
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

    /**
     * Parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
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
        // The static checker decides with the key "material".
        return Radio252368.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Return from the write-settings page. The result code is ignored and the permission is
     * queried again, since the user may toggle it and come back with any result. If it is granted
     * now the chain continues with storage; otherwise the pending pair is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_SETTINGS_MODIFIED)
        {
            if (canWriteSettings())
            {
                // Both halves of the pair must still be set; a cleared pair means the chain was
                // already abandoned.
                if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1))
                {
                    checkStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        // super is always called, so other request codes still reach the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View button)
    {
        if (button != null)
        {
            int buttonId = button.getId();
            if (buttonId == R.id.play)
            {
                if (audioService != null)
                {
                    // The play button hands this screen's list to the service first, so it starts
                    // this list even when another one was playing.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a list the track index is 0; with one it is the list's current
                    // index, which getCurrentIndex can report as -1.
                    int trackIndex = 0;
                    if (playlist != null)
                    {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (buttonId == R.id.pause)
            {
                // Pause and stop go to the service without checking which list it holds.
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (buttonId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (buttonId == R.id.prev)
            {
                // When the service holds this list it steps the track; otherwise only this list's
                // current index moves and the rows are redrawn, without any playback.
                if (isPlayingThisPlaylist())
                {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (buttonId == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null)
                {
                    // MANUAL marks the move as a user action for the list's advance logic.
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            // SHUFFLE: Toggle sequential on tap
            else if (buttonId == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffleMode;
                String toastMessage;
                shuffleMode = getPlaylistMode();
                // Anything other than SEQUENTIAL, including null, counts as shuffled, so one tap
                // always returns to SEQUENTIAL.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    toastMessage = this.getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastMessage = this.getString(R.string.audio_shuffle_is_off);
                }

                setPlaylistMode(shuffleMode, toastMessage);
            }
            // REPEAT: advance the repeat mode on tap
            else if (buttonId == R.id.indicator_repeat)
            {
                // A missing list or repeat mode counts as OFF; each tap cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF with a toast.
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id carries the track position set in onCreateItemContextMenu, not a menu
        // resource id.
        int trackIndex = menuItem.getItemId();

        // Anything but a valid item/track index
        if (trackIndex == AdapterView.INVALID_POSITION)
        {
            // Items with no position fall through to the base class unhandled.
            return super.onContextItemSelected(menuItem);
        }

        // Group ids 1, 2, 3, 4 and 6 come from onCreateItemContextMenu; the other groups are also
        // handled here.
        int groupId = menuItem.getGroupId();
        switch (groupId)
        {
            // Shows the progress dialog; onPrepareDialog then reads pendingTrackInfoItem and
            // starts the fetch.
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        // Must be set before showDialog, because onPrepareDialog runs inside that
                        // call.
                        pendingTrackInfoItem = item;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
            }
            break;

            case 1:
                if (ringtoneAllowed)
                {
                    // Setting a sound needs WRITE_SETTINGS first and then storage access through
                    // checkStoragePermission. The group number travels through both steps as the
                    // permission type.
                    if (canWriteSettings())
                    {
                        // The break skips the write-settings request, since that step is already
                        // satisfied.
                        checkStoragePermission(1, trackIndex);
                        break;
                    }
                    // The pair saved by this call comes back through onActivityResult.
                    requestWriteSettingsPermission(1, trackIndex);
                }
                break;

            case 2:
                if (notificationSoundAllowed)
                {
                    if (canWriteSettings())
                    {
                        checkStoragePermission(2, trackIndex);
                        break;
                    }
                    requestWriteSettingsPermission(2, trackIndex);
                }
                break;

            case 3:
                if (alarmSoundAllowed)
                {
                    if (canWriteSettings())
                    {
                        checkStoragePermission(3, trackIndex);
                        break;
                    }
                    requestWriteSettingsPermission(3, trackIndex);
                }
                break;

            // Shares the chosen row's text as plain text; with no list or no item only a toast
            // appears and nothing is shared.
            case 4:
            {
                if (shareAllowed)
                {
                    Intent sharingIntent = null;
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            String text = buildNowPlayingText(item);
                            // Falls back to the app name when the built text is empty, mirroring
                            // the share menu item.
                            if (text.length() == 0)
                            {
                                text = this.getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }

                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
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
                    if (sharingIntent != null)
                    {
                        startActivity(sharingIntent);
                    }
                }
            }
            break;

            // Downloads the item to the cache and gives the cache a PendingIntent that starts
            // AudioService playing this index of this list, so playback can follow the download.
            // Live streams and items that are not downloadable are ignored.
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream()))
                    {
                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // the system does not merge it with an earlier one that has the same
                        // intent.
                        int requestCode = RequestCodes.next();
                        // The list reference is captured once so its id goes into the intent.
                        Playlist currentPlaylist = playlist;

                        String name = item.title;

                        // Download to the cache, then play the track
                        Intent playServiceIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this, AudioService.class);
                        playServiceIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
                        playServiceIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                        {
                            playServiceIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        // The manager prefix goes along with the playlist id in the play intent.
                        playServiceIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", Radio252368_PlaylistManager.getPrefix());

                        if (name != null && !name.isEmpty())
                        {
                            playServiceIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", name);
                        }

                        Intent loadServiceIntent = Radio252368_PlaylistManager.loadIntent(this, "Radio252368_playlist.json");
                        // A second PendingIntent for loading the JSON list travels inside the play
                        // intent, with its own request code.
                        playServiceIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadServiceIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, playServiceIntent, 0);
                        // A null pending intent means the play intent could not be built, and an
                        // error toast replaces the download.
                        if (playIntent != null)
                        {
                            // A bound cache service is called directly; otherwise an intent starts
                            // the cache service with the same uri and autoplay data.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(item.uri, false, true, playIntent);
                            }
                            else
                            {
                                Intent cacheServiceIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", item.uri);
                                cacheServiceIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", playIntent);
                                startService(cacheServiceIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            // Downloads only, with autoplay off; again live streams and items that are not
            // downloadable are skipped.
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream()))
                    {
                        if (audioCacheService == null)
                        {
                            Intent cacheServiceIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", item.uri);
                            cacheServiceIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                            startService(cacheServiceIntent);
                        }
                        else
                        {
                            audioCacheService.download(item.uri);
                        }
                    }
                }
            }
            break;

            case 13:
            {
                // Cancelling needs the bound cache service; there is no intent path for it.
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
            }
            break;

            // Groups 14 and 15 both play the track, like a tap on the row.
            case 14:
            case 15:
            {
                playTrack(trackIndex);
                eventName();
                getActivityTitleForAnalytics();
            }
            break;

            case 16:
            {
                // Pause the track if it is the current one of this playlist
                if ((audioService != null) && (isPlayingThisPlaylist()) &&
                    (playlist.isCurrentIndex(trackIndex)))
                {
                    // Same service settings as every other hand-off before the pause action is
                    // sent.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            break;

            case 17:
            {
                // Stop the track if it is the current one of this playlist
                if ((audioService != null) && (isPlayingThisPlaylist()) &&
                    (playlist.isCurrentIndex(trackIndex)))
                {
                    // Same as the pause case but with the service's stop action.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            break;

            // Clears a track's cache size. When the track is this list's current one, playback
            // stops first so the file is not in use. The list is redrawn only if something
            // changed; without a cache service, a track that is not current changes nothing.
            case 18:
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean changed = false;
                    // isCurrentIndex is reached only when the service holds this list.
                    if ((isPlayingThisPlaylist()) && (playlist.isCurrentIndex(trackIndex)))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Stopping counts as a change even when no cache service is bound.
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setSize(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setSize(playlist.getUri(trackIndex), 0);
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
            }
            break;

            // Deletes the cached file, either directly through the bound cache service or through
            // a DELETE intent to start the service.
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        if (audioCacheService == null)
                        {
                            Intent cacheServiceIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", item.uri);
                            startService(cacheServiceIntent);
                        }
                        else
                        {
                            audioCacheService.delete(item.uri);
                        }
                    }
                }
            }
            break;

            // Unknown groups go to the base class and its return value.
            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every handled group returns true, even when a guard inside skipped the action.
        return true;
    }

    /**
     * Sets up the controls and list, restores the dialog and refresh state from the bundle, reads
     * auto play from the intent, then gets the list either from the manager or built at once.
     * Finally it loads the content ad, records the display rotation and applies the theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // LocalBroadcastManager is needed by onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252368_activity_title);

        // The controls layout goes into a ViewStub; setInflatedId(NO_ID) lets the inflated root
        // keep its own layout id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            final View inflatedView = stub.inflate();
            if (inflatedView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons live inside the inflated stub, so they are looked up only after inflating.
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

        // The layout must contain the recycler; the lines below use it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size,
        // which saves layout passes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Keeps an accent colour that is already set instead of looking it up again.
        if (accentColor == -1)
        {
            accentColor = AppInfo.getAccentColor(this);
        }

        // True when the bundle holds an item whose info was being fetched.
        boolean restoredTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The bundle keys must match onSaveInstanceState exactly, including the 7 in
            // LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A parcelled item means the fetch was interrupted; the progress dialog is restored by
            // the system and restarts the fetch in onPrepareDialog.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                restoredTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when the dialog was not open during the save.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the title through setTrackTitle also caches the title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null && savedInstanceState == null)
        {
            // Read only on a fresh start; after recreation the track is not played a second time.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        // Always false here; only onServiceConnected and refreshList act on it.
        autoPlayPending = false;

        // Load list of tracks
        if (!Radio252368_PlaylistManager.isLoading(this))
        {
            // Decided from the track type and file arrays; true means the manager must expand the
            // list.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio252368_track_types, R.array.Radio252368_track_files);
            if (playlistExpandable)
            {
                // The refresh menu item is kept for expandable lists.
                needRefreshAction = true;
                // Cached list for 24 hours
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                // Reload right away when track info is being restored
                if ((restoredTrackInfo) || (showingTrackInfo))
                {
                    // A reload with age 0 fetches fresh data when the screen comes back showing
                    // track info.
                    maxAgeMillis = 0;
                }
                // The list arrives later through PLAYLIST_LOADED or, on failure, through
                // expandPlaylist.
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // Lists that need no expanding are built synchronously from the four resource
                // arrays and shown at once, without a manager round trip.
                Playlist.PlaylistExpander pl = new Playlist.PlaylistExpander(this);
                pl.name = "Radio252368/radio_playlist_29";
                Playlist.PlaylistExpander expander = pl.fromResources(this, R.array.Radio252368_track_files, R.array.Radio252368_track_titles, R.array.Radio252368_track_descriptions, R.array.Radio252368_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                // The same name as in expandPlaylist keeps both paths producing the same list for
                // isSamePlaylist.
                playlist = expander.build();

                // Shows the list at once; auto play waits until the service connects.
                refreshList();
            }
        }
        else
        {
            // The manager is already busy; after recreation the bundle already restored these
            // flags, so they are computed only on a fresh start.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio252368_track_types, R.array.Radio252368_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Make sure there is an expand action in progress
            if (Radio252368_PlaylistManager.isExpanding(this))
            {
                // Shows refresh progress again after recreation while an expansion is still
                // running.
                showRefreshAction();
            }
        }

        // Volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Content advertising layout
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // Rotation is recorded only when a default display exists.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor read the colours from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Creates a managed dialog once per id until removeDialog. The info dialog is reused and
     * refilled by onPrepareDialog on every show, while the progress dialog is removed after each
     * fetch so it is created and prepared anew.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACKINFO:
                // The view is kept in a field because onPrepareDialog and onSaveInstanceState
                // reach into it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Clearing the flag stops a later recreation from restoring and reopening
                        // the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });

                android.support.v7.app.AlertDialog dialog2 = builder.create();
                dialog = dialog2;
                break;

            case DIALOG_PROGRESS:
                // Indeterminate, because the fetch tasks report no progress.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the fetch with interrupt and removes the dialog, but only when
                // a task is still running.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;

            // Unknown ids go to the base class.
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the list menu and then adjusts the share and refresh items by the current flags
     * before passing the menu to the base class.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When shown, share is pinned to the action bar with the share icon; otherwise it is
        // removed from the menu.
        if (shareVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Keeps the refresh item and applies any progress request made before the menu existed.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            // The reference is cleared so showRefreshAction stores its request instead of touching
            // a removed item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad again into the same layout once the base class reports a delayed load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops a running info fetch so it does not call back into a destroyed screen, and drops the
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

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu; anything not marked handled also goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean itemHandled = false;
        switch (menuItem.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, because the reload rebuilds the
                // rows and refreshList restores from the saved index.
                saveScrollPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                itemHandled = true;
                break;

            // The three repeat items work only with a list and change the mode silently.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;

            // Share text prefers the service's now-playing text, unless it equals the no_track
            // string, followed by the uri for remote items. Without a current track in the service
            // it uses the list's current item, and as a last resort the app name.
            case R.id.share:
                String text = "";
                if ((audioService != null) && (audioService.hasCurrentTrack()))
                {
                    String name = audioService.getNowPlayingText();

                    // The no_track placeholder is not worth sharing, so it is skipped.
                    if ((name != null) && (name.length() > 0) && (!name.equals(this.getString(R.string.no_track))))
                    {
                        text = this.getString(R.string.listening_to, name);
                    }

                    AudioItem item = audioService.getCurrentItem();
                    // Example: now-playing text Song and a remote item give the listening_to text,
                    // a space, then the stream uri.
                    if ((item != null) && (item.isRemote()))
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += item.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // buildNowPlayingText already wraps the text in listening_to.
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                {
                    text = this.getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sharingIntent);

                itemHandled = true;
                break;

            // The shuffle items change the mode silently through setPlaylistMode.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The stop item sends the service's stop action when a service exists, and counts as
            // handled either way.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                itemHandled = true;
                break;

            default:
                break;
        }

        return itemHandled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The scroll position and player state are saved on every pause, so a later load restores
        // them.
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * For the info dialog, fills each section from the fields and hides any whose text is empty.
     * For the progress dialog, starts the right fetch for the pending item: a live stream gets
     * StreamInfoTask2 unless it failed before, an asset gets AssetInfoTask, anything else gets
     * StreamInfoTask. Every task's callback ends in showTrackInfo, except a stream error, which
     * shows a toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACKINFO)
        {
            // The view is filled only while showingTrackInfo is true.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    String title = trackInfoTitle;
                    // A missing or empty title shows the track_has_no_title string instead.
                    if (title == null || title.length() == 0)
                    {
                        title = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Heading, separator line and text of each section are shown or hidden together,
                // so an empty field leaves no gap.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                    if (artistSeparator != null) { artistSeparator.setVisibility(View.VISIBLE); }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                    if (artistSeparator != null) { artistSeparator.setVisibility(View.GONE); }
                    if (artistText != null) { artistText.setVisibility(View.GONE); }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumSeparator = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                    if (albumSeparator != null) { albumSeparator.setVisibility(View.VISIBLE); }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                    if (albumSeparator != null) { albumSeparator.setVisibility(View.GONE); }
                    if (albumText != null) { albumText.setVisibility(View.GONE); }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearSeparator = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                    if (yearSeparator != null) { yearSeparator.setVisibility(View.VISIBLE); }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                    if (yearSeparator != null) { yearSeparator.setVisibility(View.GONE); }
                    if (yearText != null) { yearText.setVisibility(View.GONE); }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // The stream status section appears only for live streams that returned stats.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                    if (shoutcastSeparator != null) { shoutcastSeparator.setVisibility(View.VISIBLE); }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                    if (shoutcastSeparator != null) { shoutcastSeparator.setVisibility(View.GONE); }
                    if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                    if (descriptionSeparator != null) { descriptionSeparator.setVisibility(View.VISIBLE); }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll happens after the new text is laid out;
                            // scrolling at once could be limited by the old content height.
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
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                    if (descriptionSeparator != null) { descriptionSeparator.setVisibility(View.GONE); }
                    if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
                }
            }
        }
        else if (id == DIALOG_PROGRESS)
        {
            // Copied to a final local because the callbacks below need it after the field is
            // cleared.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                // Live streams fetch stream stats; everything else fetches file info.
                if (item.type.isLiveStream())
                {
                    // A stream that failed before is not fetched again and goes straight to a
                    // title-only dialog.
                    if (isNewHtml(item.uri))
                    {
                        pendingTrackInfoItem = item;
                        // onStreamStats leads to showTrackInfo, while onError shows a toast and no
                        // info dialog.
                        StreamInfoTask2.DownloadListener2 streamListener = new StreamInfoTask2.DownloadListener2()
                        {
                            @Override
                            public void onStreamStats(StreamStats stats)
                            {
                                showTrackInfo(item, stats);
                            }

                            @Override
                            public void onError(String uri, int code)
                            {
                                // Only I/O and parse errors are remembered; other error codes
                                // allow a retry next time.
                                if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE)
                                    lastBadHtml = uri;
                                // Clearing the task before removing the dialog matches what the
                                // cancel listener expects.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(DIALOG_PROGRESS);
                                Toast.makeText(Radio252368.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        };
                        StreamInfoTask2 streamTask = new StreamInfoTask2(streamListener);
                        // Kept in the field so cancelling the progress dialog or destroying the
                        // screen can stop it.
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                        return;
                    }
                    // StreamStats.empty() makes showTrackInfo skip the status lines.
                    showTrackInfo(item, StreamStats.empty());
                    return;
                }

                pendingTrackInfoItem = item;
                TrackInfoListener fileListener = new TrackInfoListener()
                {
                    @Override
                    public void onTrackInfo(TrackInfo info)
                    {
                        showTrackInfo(item, info);
                    }
                };
                // Assets are opened through an AssetFileDescriptor and read by AssetInfoTask.
                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String itemPath = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder music and uri a.mp3 give the asset path music/a.mp3; a
                        // null or empty folder leaves the uri as it is.
                        if (folder != null && !"".equals(folder))
                        {
                            itemPath = folder + '/' + itemPath;
                        }
                        // openFd throws IOException when the asset is missing or stored
                        // compressed; the catch block handles both.
                        AssetFileDescriptor assetFileDescriptor = getAssets().openFd(itemPath);
                        assetTask.execute(assetFileDescriptor);
                        return;
                    }
                    catch (IOException e)
                    {
                        // A failed open still shows the dialog, with null info: title and
                        // description only.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null)
                        {
                            // Posted so the dialog is removed after this prepare call returns
                            // rather than during it.
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_PROGRESS);
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are read from their uri.
                StreamInfoTask remoteTask = new StreamInfoTask(fileListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(item.uri);
                return;
            }
            // Without a pending item there is nothing to fetch, so the dialog is removed on the
            // next pass of the main loop.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_PROGRESS);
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
     * Request codes 1 to 3 come from checkStoragePermission. An empty grantResults means the
     * request was interrupted and counts as denied. The pending pair is cleared on every path,
     * including the super case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        int trackIndex;
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // The track comes from the stored pair, because the permission request itself
                    // carries only the type.
                    trackIndex = pendingPermissionTrack;
                    handleRingtoneAction(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    trackIndex = pendingPermissionTrack;
                    handleRingtoneAction(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    trackIndex = pendingPermissionTrack;
                    handleRingtoneAction(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Other request codes go to the base class, yet the pending pair is still cleared
                // below.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * When the list is expandable, refreshes ads and reacts to the manager's saved status:
     * EXPANDED runs the expansion again, SAVED reloads with a one-day age limit, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            // The status is read from storage through the manager, which records it across process
            // restarts.
            PlaylistStatus status = Radio252368_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                // Cached list for 24 hours
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                // The loaded list arrives later through PLAYLIST_LOADED.
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is retaining this instance; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog contents, the live scroll offset of an open info dialog, the refresh
     * flags and the title text; the keys match those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // An item whose info is still being fetched is parcelled so the recreated screen can
        // restart the fetch.
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        // Stored even when null, so a recreated screen has no stale failure either.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                // The scroll offset is read from the live view, since the field only holds the
                // value from the last restore.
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
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // The title text is saved so onCreate can put it back before the service connects.
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds to AudioService unless a bind is in place or pending, registers
     * the three local receivers, then refreshes the player UI, which does nothing until the
     * service is connected.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Re-read on every start so preference changes made elsewhere take effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarted blocks a second bind while the first connection is still pending.
        if ((!serviceBound) && (!serviceStarted))
        {
            serviceStarted = true;
            // bindService with BIND_AUTO_CREATE creates the service if needed but does not deliver
            // this intent to onStartCommand; the action and extra reach only onBind.
            Intent serviceIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Listens for state, now-playing text, position, track change and error broadcasts
            // from the audio service.
            IntentFilter ifilter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
            ifilter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            ifilter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
            ifilter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
            ifilter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
            ifilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, ifilter);
            }
        }

        // Ringtone service results: success and error.
        if (setRingtoneReceiver == null)
        {
            IntentFilter ifilter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            ifilter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            ifilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, ifilter);
            }
        }

        // The playlist manager's broadcasts, all carrying this screen's own action prefix.
        if (playlistManagerReceiver == null)
        {
            IntentFilter ifilter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252368.PlaylistManager.broadcast.PLAYLIST_LOADED");
            ifilter.addAction("com.mivorio.dev542436.app514676.Radio252368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            ifilter.addAction("com.mivorio.dev542436.app514676.Radio252368.PlaylistManager.broadcast.PLAYLIST_SAVED");
            ifilter.addAction("com.mivorio.dev542436.app514676.Radio252368.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            ifilter.addAction("com.mivorio.dev542436.app514676.Radio252368.PlaylistManager.broadcast.ERROR");
            ifilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, ifilter);
            }
        }

        // Update the player UI based on current service
        updatePlaybackUi();
    }

    /**
     * Saves the list if it is expandable and the manager is idle, cancels the reconciliation task,
     * stops blinking, unbinds the service, unregisters the receivers and stops the progress loop.
     * The cached title view and seek bar are dropped so the next start looks them up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Skipped while the manager is saving or expanding, so a save does not overlap those
        // operations.
        if (playlistExpandable && !Radio252368_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }
        // stopBlinking forces the time visible before the screen is hidden.
        stopBlinking();

        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            // Both flags reset so the next onStart binds again.
            serviceStarted = false;
        }

        // Each receiver is nulled after unregistering, so onStart creates and registers a fresh
        // one.
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Stops the progress loop; the seek bar may also hold it, but the same Runnable is removed
        // here.
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        // A null title view makes updatePlaybackUi set the title again on the next start.
        trackTitleView = null;
        seekBar = null;
        // Collapses refresh progress and clears the deferred request; an expansion still running
        // shows again in onCreate when the screen is recreated.
        hideRefreshAction();
    }

    /**
     * -1 for the background means keep the current one. The text colour goes to applyThemeColor,
     * where -1 also means read it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // Apply to toolbar background
        if (backgroundColor != -1)
        {
            // The controls bar takes the toolbar's background colour so both look like one
            // surface.
            toolbarColor = backgroundColor;
            final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the ringtone service's success and error broadcasts; both are accepted without any
     * change to the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do here
            }
            else if ("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to do here
            }
        }
    }

    /**
     * Receiver for playlist manager broadcasts
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the playlist manager's results: a loaded or expanded list replaces this screen's
         * list with the current repeat and shuffle modes; a failed load falls back to expanding.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Dispatches on the action string; the actions match the filter registered in onStart.
            String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.Radio252368.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Hand the playlist to the service only if it has none or the same one
                boolean updateService = true;
                // Decided before the list is replaced: the service takes the new list only when it
                // has none or holds the same list as this screen.
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist))))
                {
                    updateService = false;
                }

                // The current list's repeat and shuffle modes are captured before the swap, so the
                // user's choices survive a reload.
                Playlist.RepeatMode repeatModeOverride = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleModeOverride = getPlaylistMode();

                // The manager hands the loaded list over through its static getter; a null leaves
                // this screen unchanged.
                Playlist loadedPlaylist = Radio252368_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatModeOverride;
                    playlist.shuffleMode = shuffleModeOverride;
                    // Syncing first carries the service's playing position into the new copy
                    // before the rows are drawn.
                    syncServicePlaylist(playlist);

                    // Also runs any auto play still pending.
                    refreshList();
                    // Writes the list back with the modes carried over.
                    savePlaylist();

                    // syncServicePlaylist may already have handed the list to the service; this
                    // line covers the case chosen above.
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Refreshes buttons and time and resumes blinking for a paused session of this
                    // list.
                    updatePlaybackUi();
                    if ((audioService != null) && (isPlayingThisPlaylist())
                            && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev542436.app514676.Radio252368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Fallback if we cannot load the previous playlist is to expand it
                expandPlaylist();
            }
            else if ("com.mivorio.dev542436.app514676.Radio252368.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same as the loaded case, except the list is not saved again because
                // expandPlaylist asked the manager to save after expanding.
                boolean updateService = true;
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist))))
                {
                    updateService = false;
                }

                Playlist.RepeatMode repeatModeOverride = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleModeOverride = getPlaylistMode();

                // A null list still hides the refresh progress below.
                Playlist loadedPlaylist = Radio252368_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatModeOverride;
                    playlist.shuffleMode = shuffleModeOverride;
                    syncServicePlaylist(playlist);

                    refreshList();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress is hidden on every PLAYLIST_EXPANDED, whether or not a list arrived.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev542436.app514676.Radio252368.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // No playlist save status is used
            }
            else if ("com.mivorio.dev542436.app514676.Radio252368.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must name a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for any other name.
                String statusName = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // Only ERROR_EXPANDING hides the refresh progress; other errors are ignored
                    // here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
        }
    }

    /**
     * Applies the audio service's broadcasts to buttons, title, time and list rows while the
     * service holds this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The action is read before the list check, but every branch below is reached only for
            // this list.
            String action = intent.getAction();
            // We're only interested in broadcasts for the current playlist
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            // The state extra must name a PlaybackState constant; valueOf throws for a null or
            // unknown name.
            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing shows the pause button and the new title and resets the time to
                    // zero before playback starts.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlinking();
                        // clear the time text view
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // A stop clears the title unless it already shows no_track, and resets the
                    // progress and buttons.
                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        stopBlinking();
                        // If the track is NOT NO_TRACK, clear the text
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Playing restarts the progress loop through updatePlaybackUi and ends any
                    // blinking.
                    case Playing:
                        updatePlaybackUi();
                        updateControls(true);
                        stopBlinking();
                        break;

                    // Paused shows play and starts blinking the time.
                    case Paused:
                        updateControls(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows so the adapter can mark the current track's
                // state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra defaults to 0 when missing, which shows as the start.
                int timeMS;
                if (seekBar != null)
                {
                    timeMS = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(timeMS);
                    setTimeText(TimeFormatter.format(timeMS));
                }
                else
                {
                    timeMS = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(timeMS));
                }
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes the no_track string; while the service is stopped, real text
                // is blanked unless the title already shows no_track.
                String text = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                // Blank text means no (or NO_TRACK) track selected
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    // If we're stopped and the current status is NOT No_track.
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                    {
                        text = "";
                    }
                }

                // Both paths end in setTrackTitle, which also updates statusText.
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action))
            {
                // nothing to do here
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action))
            {
                // Use the loading error message for the track title
                String message = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                // An error message, when present, replaces the title; a missing one leaves it
                // unchanged.
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with current playback, in
     * the background. Cached entries lose their flag when caching is off or the file is gone;
     * DOWNLOADED entries gain the flag or fall back to NONE. With a service, queued items are
     * downloaded when auto download is on, stale PLAYING or STREAMING entries become STOPPED, and
     * the current item mirrors the player. onPostExecute redraws the list when anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose list, services and recycler the task reads.
         */
        Radio252368 radio;

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Set whenever a record is written, and later decides whether the rows are redrawn.
            boolean cacheChanged = false;

            // Without a list or a cache service there is nothing to reconcile and the result is
            // false.
            if ((radio.playlist != null) && (radio.audioCacheService != null))
            {
                // Both settings are read once before the loop, so a change in the middle of a run
                // applies only to the next run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

                // If there's an active service
                if (radio.audioService != null)
                {
                    // When the service plays another list the current item is AudioItem.empty();
                    // any PLAYING or STREAMING state is then reset through the
                    // !isPlayingThisPlaylist test anyway.
                    boolean isPlayingThisPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // Get the indicator to which (if any) of the items are playing now
                    AudioItem currentAudioItem = isPlayingThisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int count = radio.playlist.size();
                    // isCancelled is checked before each item, so the cancel in onStop stops the
                    // loop between items.
                    for (int i = 0; (i < count) && (!isCancelled()); ++i)
                    {
                        AudioItem item = radio.playlist.getItem(i);
                        // Null items are skipped without ending the loop.
                        if (item == null) continue;

                        String audioUrl = item.uri;
                        // Every item is compared with the current item to find the single row that
                        // mirrors the player.
                        boolean isCurrentItem = item.isSameAs(currentAudioItem);
                        // First update the record based on whether the settings are enabled and the file is there
                        if (radio.audioCacheService.hasEntry(audioUrl))
                        {
                            // Reached only for uris that already have a cache record; items
                            // without one are left alone.
                            CacheItem cacheItem = radio.audioCacheService.getItem(audioUrl);
                            if (cacheItem.cached)
                            {
                                // Example: a cached entry whose file was deleted, or with caching
                                // turned off, loses its cached flag.
                                if (!(cacheEnabled && radio.isCacheFileAvailable(cacheItem.fileName)))
                                {
                                    radio.audioCacheService.setFlag(audioUrl, false);
                                    cacheChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A finished download becomes cached only when caching is on and
                                // the file exists; otherwise its state resets to NONE.
                                if (cacheEnabled && radio.isCacheFileAvailable(cacheItem.fileName))
                                {
                                    radio.audioCacheService.setFlag(audioUrl, true);
                                }
                                else
                                {
                                    radio.audioCacheService.setState(audioUrl, CacheItem.CacheState.NONE);
                                }
                                cacheChanged = true;
                            }

                            // The state is read from the record fetched above, not read again
                            // after the writes just made.
                            CacheItem.CacheState itemCacheState = cacheItem.state;
                            // Queued items start downloading only while auto download is enabled
                            // and the item can be cached.
                            if (queueEnabled && (itemCacheState == CacheItem.CacheState.QUEUED))
                            {
                                // Live streams and items that are not downloadable stay queued.
                                if ((item.isDownloadable()) && (!item.type.isLiveStream()))
                                {
                                    radio.audioCacheService.download(item.uri);
                                }
                            }
                            else if (((itemCacheState == CacheItem.CacheState.PLAYING) || (itemCacheState == CacheItem.CacheState.STREAMING))
                                && ((!isPlayingThisPlaylist) || (!isCurrentItem)))
                            {
                                // A record still marked PLAYING or STREAMING is stale once its
                                // item is not the current one of this list, so it becomes STOPPED.
                                radio.audioCacheService.setState(audioUrl, CacheItem.CacheState.STOPPED);
                                cacheChanged = true;
                            }
                        }

                        // If it's the current item, mirror the service's playing or paused state in the cache
                        if ((isPlayingThisPlaylist) && (isCurrentItem))
                        {
                            if (radio.audioService.isPlaying())
                            {
                                // isStreaming chooses between STREAMING and PLAYING for the
                                // record.
                                radio.audioCacheService.setState(audioUrl, radio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                cacheChanged = true;
                            }
                            else if (radio.audioService.isPaused())
                            {
                                // A paused player gives PAUSED; a stopped one leaves the record as
                                // it is.
                                radio.audioCacheService.setState(audioUrl, CacheItem.CacheState.PAUSED);
                                cacheChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the cached and DOWNLOADED reconciliation runs; queued
                    // items and playback states are left alone.
                    int count = radio.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); ++i)
                    {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null) continue;

                        String audioUrl = item.uri;
                        if (radio.audioCacheService.hasEntry(audioUrl))
                        {
                            CacheItem cacheItem = radio.audioCacheService.getItem(audioUrl);
                            if (cacheItem.cached)
                            {
                                // A correct cached record is skipped without counting as a change.
                                if (cacheEnabled && radio.isCacheFileAvailable(cacheItem.fileName))
                                {
                                    continue;
                                }
                                radio.audioCacheService.setFlag(audioUrl, false);
                            }
                            else
                            {
                                // Only DOWNLOADED records are reconciled in this branch; every
                                // other state is left alone.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (cacheEnabled && radio.isCacheFileAvailable(cacheItem.fileName))
                                {
                                    radio.audioCacheService.setFlag(audioUrl, true);
                                }
                                else
                                {
                                    radio.audioCacheService.setState(audioUrl, CacheItem.CacheState.NONE);
                                }
                            }
                            // Reached only after one of the writes above.
                            cacheChanged = true;
                        }
                    }
                }
            }

            // The boolean is autoboxed into the Object result that onPostExecute casts back.
            return cacheChanged;
        }

        /**
         * Cancellation needs no clean-up; onPostExecute is not called for a cancelled task.
         */
        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // The cast is safe because doInBackground returns a boxed Boolean in every path.
            Boolean cacheChanged = (Boolean) result;
            // Redraws only when the task was not cancelled, something changed and the recycler
            // still exists.
            if ((!isCancelled()) && (cacheChanged) && (radio.recyclerView != null))
            {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
