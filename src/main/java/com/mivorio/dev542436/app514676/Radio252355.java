package com.mivorio.dev542436.app514676;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.Manifest;
import android.annotation.TargetApi;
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
 * onCreate registers this instance as the click listener of the play, pause and stop buttons, and
 * refreshList passes it to PlaylistAdapter as both the row click callback and the row context menu
 * callback, so control events and list events all land in this one object.
 */
public class Radio252355 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // required ctor
    public Radio252355()
    {
    }

    // context menu group ids
    private static final int SET_AS_RINGTONE = 1,
        SET_AS_NOTIFICATION_SOUND = 2,
        SET_AS_ALARM_SOUND = 3,
        SHARE = 4,
        TRACK_INFO = 6,
        DOWNLOAD_AND_PLAY = 11,
        DOWNLOAD_FILE = 12,
        REMOVE_FROM_CACHE_QUEUE = 13,
        PLAY_TRACK = 14,
        REPLAY_TRACK = 15,
        PAUSE_TRACK = 16,
        STOP_TRACK = 17,
        RESTART_TRACK = 18,
        REMOVE_FROM_CACHE = 19
    ;

    // permission request codes
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50,
        WRITE_EXTERNAL_STORAGE_REQUEST_RINGTONE = 1,
        WRITE_EXTERNAL_STORAGE_REQUEST_NOTIFICATION_SOUND = 2,
        WRITE_EXTERNAL_STORAGE_REQUEST_ALARM_SOUND = 3;

    // permission request code and item index for file operations that require permissions
    private int pendingRequestCode = -1;
    /**
     * Paired with pendingRequestCode: -1 in either means no system-sound operation is waiting.
     * Both are set together when a permission flow starts and cleared together on cancel, on
     * refusal, or once onRequestPermissionsResult has run, so a later permission result cannot
     * replay an old request.
     */
    private int pendingTrackIndex = -1;
    /**
     * -1 until onCreate fills it from AppInfo.getAccentColor; it is later passed to
     * AppInfo.getAppName when share text falls back to the app name.
     */
    int appAccentColor = -1;
    private int toolbarColor;       // background color of the music controls
    /**
     * Replaced in onStart by the value stored through PodcastPreferences, so the STREAM default
     * only holds before the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The list the adapter shows. onServiceConnected may replace it with the service's own
     * instance when both describe the same playlist, after which index and player state changes
     * made by either side are seen by both.
     */
    private Playlist playlist;
    /**
     * All three receivers register and unregister through this local broadcaster, so they only
     * hear broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcaster;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; onServiceDisconnected
     * only resets serviceBound, so null checks on this field are what guard most service calls.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set just before bindService is called and cleared again in onStop; onStart checks it
     * together with serviceBound so a bind already in flight from playTrack is not requested a
     * second time.
     */
    private boolean bindPending = false;
    /**
     * When true, the next refreshList or service connection starts track 0. onCreate sets it false
     * and both consumers reset it after use, so it triggers playback at most once.
     */
    private boolean playOnConnect;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start, -1
     * meaning none. Whichever of refreshList or onServiceConnected consumes it first resets it to
     * -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Read from the default display in onCreate; -1 remains when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Last text given to setTrackTitle. It is saved in instance state and restored in onCreate,
     * and the Stopped handling compares it with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;
    /**
     * Cancelled and dropped in onStop so a background pass never outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheConnected;          // true if connected to cache service
    /**
     * Set by cacheConnection once the cache service binds. While it is null the context menu
     * download and delete actions fall back to starting AudioCacheService with intents, and
     * CacheSyncTask does nothing.
     */
    private AudioCacheService audioCacheService;
    /**
     * Inflated once by onCreateDialog, filled by onPrepareDialog, and read by onSaveInstanceState
     * for the dialog's scroll offset.
     */
    private View trackInfoView;
    /**
     * Created lazily by showToast and reused, so a new message replaces the text of the toast
     * already on screen instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Looked up lazily when a Stopped state arrives and cleared in onStop; while it is null the
     * progress code updates only the time text.
     */
    private SeekBar seekBar;
    /**
     * Cached by setCurrentTime. progressRunnable is also posted on this view, so removeCallbacks
     * on it in syncWithService and onStop reaches the pending tick.
     */
    private TextView timeCurrentView;
    /**
     * Gates for the context menu entries: onCreateItemContextMenu adds an entry only when its flag
     * is set, and onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneAllowed = false,
        notificationAllowed = false,
        alarmAllowed = false,
        shareAllowed = true,        // always allowed
        shareVisible = true,        // always visible
        playlistExpandable          // true if we saved a list of track details
    ;
    /**
     * True while the track info dialog should show its data. The dialog's OK and cancel handlers
     * clear it, onPrepareDialog fills the views only when it is true, and it is saved so a
     * recreated activity can show the dialog again.
     */
    boolean showingTrackInfo;

    /**
     * Vertical scroll of the track info dialog; captured from the live view in onSaveInstanceState
     * and reapplied by a posted scrollTo in onPrepareDialog. New lookups reset it to 0.
     */
    int trackInfoScrollY;
    String trackInfoTitle;            // track details for display in popup dialog
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingAudioItem;       // non-null while track info is being loaded
    /**
     * The lookup task currently filling pendingAudioItem; held so the progress dialog's cancel
     * handler and onDestroy can cancel it.
     */
    TrackInfoTask pendingMetadataTask;
    volatile String lastBadHtml;      // store to avoid looking up if server replies with same html twice
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, held only when the menu was built with refreshNeeded set; start and stop
     * of the refresh animation expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh animation was asked for before the menu existed, so
     * onCreateOptionsMenu can start it once refreshItem is available; it is saved and restored
     * across recreation.
     */
    private boolean progressPending;
    /**
     * True for expandable playlists; onCreateOptionsMenu keeps the refresh item only while it is
     * set.
     */
    private boolean refreshNeeded;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader trackInfoLoader;

    private int accentColor = 0xDFFFFFFF;    // text color for main ui, set to match chosen toolbar
    private int tintColor = 0xDFFFFFFF;      // color for tinting main ui images, may be same as accentColor
    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Repeat mode applied to a freshly loaded playlist.
     * @return the current playlist's repeat mode, or OFF without one
     */
    private Playlist.RepeatMode getRepeatDefault()
    {
        return (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Builds share text of the form title (album, artist, stream name) plus the uri for remote
     * items, then wraps it in the listening_to string. The stream name is read from the item's
     * year field. For a null item the format argument is an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String titleText = "";

        if (audioItem != null)
        {
            final String title = audioItem.title;
            if ((title != null) && (title.length() > 0))
            {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String streamName = audioItem.year;
                // Each part counts only when non-null and non-empty, so an empty album is skipped
                // rather than producing a stray comma.
                boolean canUseAlbum = ((album != null) && (album.length() > 0));
                boolean canUseArtist = ((artist != null) && (artist.length() > 0));
                boolean canUseStreamName = ((streamName != null) && (streamName.length() > 0));

                titleText = title;

                // try to add album, artist and/or stream name, if available
                if (canUseAlbum || canUseArtist || canUseStreamName)
                {
                    // Parts join in album, artist, stream-name order with ", " between them; for
                    // example title "Song", empty album, artist "Band", year "FM1" gives "Song
                    // (Band, FM1)". With no usable part the parentheses are omitted.
                    titleText += " (";
                    if (canUseAlbum)
                    {
                        titleText += album;
                        if (canUseArtist)
                            titleText += (", " + artist);
                        if (canUseStreamName)
                            titleText += (", " + streamName);
                    }
                    else if (canUseArtist)
                    {
                        titleText += artist;
                        if (canUseStreamName)
                            titleText += (", " + streamName);
                    }
                    else if (canUseStreamName)
                    {
                        titleText += streamName;
                    }
                    titleText += ")";
                }

                // Remote items also carry their uri after a space, so the shared text points at
                // the stream itself, e.g. "Song (Band) " followed by the uri.
                if (audioItem.isRemote())
                {
                    if (titleText.length() > 0)
                        titleText += " ";
                    titleText += audioItem.uri;
                }
            }
            else
            {
                // An item with no title falls back to its uri alone, with no parenthesised
                // details; with neither, titleText stays empty.
                final String trackUri = audioItem.uri;
                if ((trackUri != null) && (trackUri.length() > 0))
                {
                    titleText = audioItem.uri;
                }
            }
        }

        // getString substitutes titleText into the listening_to resource, so the returned string
        // is never the bare titleText.
        return getString(R.string.listening_to, titleText);
    }

    // for android 6.0 and above, before writing files these permissions must be checked
    @TargetApi(Build.VERSION_CODES.M)
    private void requestSetAsSystemSound(int type, final int trackIndex)
    {
        // Stored before any dialog or permission request because those answer later through
        // callbacks, which read the track from these fields.
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        // Without storage permission the operation cannot finish here; it continues in
        // onRequestPermissionsResult or is cancelled by the dialog.
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            // should we show an explanation of why we need this permission?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // One listener serves both dialog buttons; showConfirmDialog wires OK and Cancel
                // to it and it switches on which button was pressed.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch ( which )
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode so the result arrives under
                                // the same code as the sound type chosen earlier.
                                ActivityCompat.requestPermissions(Radio252355.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel, and any other button value, drops the pending operation so
                            // no later permission result acts on it.
                            default:
                                // cancel the operation
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };

                // Dismissing the dialog with back or an outside tap also drops the pending
                // operation, matching the Cancel button.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // cancel the operation
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                // ask the user for permission to do something that requires this permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    listener, cancelListener);
            }
            else
            {
                // request permission from the user, with no explanation
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        }
        else
        {
            // Permission already held: maps the menu type to the RingtoneManager constant and does
            // the work at once.
            switch (type)
            {
                case SET_AS_RINGTONE:
                    setAsSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case SET_AS_NOTIFICATION_SOUND:
                    setAsSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SET_AS_ALARM_SOUND:
                    setAsSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared after the synchronous path too, so the pending pair is -1 whenever no
            // request is outstanding.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load Radio252355_playlist.json with the given maximum
     * age in milliseconds. onCreate passes 0 when track info was showing or loading, otherwise
     * 86400000 (24 hours); onRestart passes 86400000. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent(
            "com.mivorio.dev542436.app514676.Radio252355.PlaylistManager.action.LOAD", null,
            this, Radio252355_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252355_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // check metadata async task result and if valid, display custom dialog with track info
    // generally called from the UI thread
    private void showTrackInfoDialog(final AudioItem item, final StreamStats streamStats)
    {
        // Cleared before the dialog is posted so any further callback for this lookup fails the
        // identity check against pendingAudioItem and only removes the progress dialog.
        pendingMetadataTask = null;
        pendingAudioItem = null;

        // Posting to the main-thread handler lets task callbacks call this method and still touch
        // dialogs on the UI thread. Without a handler nothing is shown.
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    // The progress dialog is removed rather than dismissed, so the next
                    // DIALOG_PROGRESS request builds a new one and runs onPrepareDialog, which
                    // starts a fresh lookup.
                    Radio252355.this.removeDialog(DIALOG_PROGRESS);

                    String trackInfoShoutcast;
                    // Compared by reference with StreamStats.empty(), so only a stats object other
                    // than that shared empty value produces the stream statistics section.
                    if ((streamStats != null) && (streamStats != StreamStats.empty()))
                    {
                        // show shoutcast stream stats and include line breaks in description
                        String eol = System.getProperty("line.separator");

                        // make a combined title, including shoutcast title and any current status info
                        if (streamStats.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + eol + eol + streamStats.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // Builds one line per statistic: online or offline, current and unique
                        // listeners, peak, maximum and bitrate, joined by the platform line
                        // separator. A status of 0 selects the offline text.
                        trackInfoShoutcast = getString((streamStats.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            eol + getString(R.string.metadata_current_listeners, streamStats.currentListeners, streamStats.uniqueListeners) +
                            eol + getString(R.string.metadata_peak_listeners, streamStats.peakListeners) +
                            eol + getString(R.string.metadata_max_listeners, streamStats.maxListeners) +
                            eol + getString(R.string.metadata_bitrate, streamStats.bitrate);
                    }
                    else
                    {
                        // just use item title from playlist
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // The local variable shadows the field inside this runnable, so the field is
                    // set explicitly through the outer instance.
                    Radio252355.this.trackInfoShoutcast = trackInfoShoutcast;
                    // Artist, album and year are blanked so values from an earlier track cannot
                    // appear; onPrepareDialog hides every section whose text is empty.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // display the popup
                    showingTrackInfo = true;
                    // showDialog reaches onPrepareDialog, which reads the trackInfo fields set
                    // above and fills the views only while showingTrackInfo is true.
                    Radio252355.this.showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // display a confirmation dialog
    private void showConfirmDialog(final String prompt,
        DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // Builds a plain OK/Cancel prompt. Both buttons share the click listener, and the cancel
        // listener covers dismissal by back or an outside tap.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(prompt);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    // blinks the current time display
    private BlinkTimer blinkTask = new BlinkTimer( new Runnable()
    {
        // Each tick flips the current-time view between visible and invisible, making a paused
        // time display blink. It uses the shared blinkVisible field and does nothing before the
        // view has been cached.
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // true if this html differs from the last bad html seen
    private boolean isNewBadHtml(String badHtml)
    {
        // Returns false for a null value and for a value equal to lastBadHtml. onPrepareDialog
        // passes a live stream's uri here to decide whether its statistics are fetched again or
        // the dialog opens without them.
        return ((badHtml != null) && !badHtml.equals(lastBadHtml));
    }

    // ask the user if we're allowed to write settings or not
    // and if allowed, ask the system to open the Settings app
    @TargetApi(Build.VERSION_CODES.M)
    private void requestWriteSettingsPermission(int type, final int trackIndex)
    {
        // Stored first because the answer arrives later in onActivityResult under
        // WRITE_SETTINGS_PERMISSION_REQUEST (50), which resumes through requestSetAsSystemSound
        // using these fields.
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch ( which )
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen for modifying system settings, with the package
                        // uri selecting this app's own entry. The screen's result code is not
                        // relied on; onActivityResult re-checks canWriteSettings instead.
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                        startActivityForResult(settingsIntent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;

                    // Refusing or any other button drops the pending operation so a later settings
                    // result does nothing.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // cancel the operation
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                // cancel the operation
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        // ask the user for permission to do something that requires this permission
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            listener, cancelListener);
    }

    // hand a freshly loaded playlist to the service, keeping the service's current track
    private void syncPlaylistToService(Playlist newPlaylist)
    {
        // Hands a newly loaded list to the bound service while keeping the track the service is
        // on. Nothing happens without a service or a list. If the service holds no playlist, the
        // new list is passed over without copying any index or state.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When equals reports the service list matches the activity's current list, index
                // reconciliation is skipped and only the player state is copied.
                if (!servicePlaylist.equals(playlist))
                {
                    // A different playlist in the service is left alone: the method returns before
                    // setPlaylist, so loading this list never replaces another playlist that is
                    // playing.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service list's index is trusted only when its item at that index is the
                    // service's current item. For example, index 3 whose item matches is copied as
                    // 3; otherwise the current item is searched in the new list by equality, then
                    // by uri, with -1 when absent.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }

                    // An index that does not fit the new list (including -1) leaves the new list's
                    // own current index untouched.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copies the service's playback state so the new list reports the same state as
                // the list it replaces.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // The value 3 is written to playerType each time the activity hands a playlist to the
            // service, and the same value goes into every PLAYER_TYPE extra it sends.
            audioService.playerType = 3;
        }
    }

    // display a brief message at the bottom of the screen
    private void showToast(final String text)
    {
        // Null or empty text is ignored, so callers may pass a message that is not always set.
        if ((text != null) && (text.length() > 0))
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

    // make sure we're using the desired accent and toolbar colors
    private void applyToolbarColor(int suggestedColor)
    {
        // -1 means: read the accent color from the toolbar theme
        int themeResourceId;
        // -1 means no color was supplied: the toolbar theme's text color is used when the theme
        // attribute resolves, otherwise accentColor keeps its earlier value.
        if (suggestedColor == -1)
        {
            themeResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResourceId != 0)
            {
                suggestedColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResourceId));
                accentColor = suggestedColor;
            }
        }
        else
        {
            accentColor = suggestedColor;
        }

        // tintColor starts equal to the accent color and is replaced by the theme's accent color
        // when a toolbar theme exists, with accentColor as the fallback passed in.
        tintColor = accentColor;
        themeResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResourceId != 0)
        {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResourceId), accentColor);
        }

        // set tint for the play button and any other content controls
        ImageView imageView = (ImageView) findViewById(R.id.play);
        // Play, pause and stop icons are tinted with SRC_IN so only their shapes take the accent
        // color; views absent from the layout are skipped.
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        // Title and current-time text use the same accent color as the icons so the controls match
        // the toolbar swatch.
        TextView trackTextView = (TextView) findViewById(R.id.track_title);
        if (trackTextView != null)
            trackTextView.setTextColor(accentColor);

        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null)
            timeTextView.setTextColor(accentColor);

        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null)
            stopImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks, in this order, that external storage is mounted, a playlist exists, the index is
     * valid, the item is not a live stream, and a ringtone target has telephony; each failure
     * shows a long toast and stops. On success the item, playlist folder and RingtoneManager type
     * go to SetRingtoneService, which finishes the work and reports back by broadcast.
     */
    private void setAsSystemSound(int trackIndex, int type)
    {
        // bail if we can't write to storage
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // stream cannot be set as system sound
        AudioItem item = null;
        // An out-of-range index leaves item null, which falls through to the could-not-get-item
        // toast.
        if (playlist.isValidIndex(trackIndex))
        {
            item = playlist.getItem(trackIndex);
        }

        if (item != null)
        {
            // if live stream, warn
            if (item.type.isLiveStream())
            {
                Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
                return;
            }

            // if no telephony, can't set ringtone
            if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
            {
                // Only ringtones need telephony; notification and alarm sounds are still allowed
                // on devices with no phone radio.
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            // send this info to the service to handle
            Intent intent = new Intent(this, SetRingtoneService.class);
            // The item is placed in the intent as a parcelable extra, and the folder is sent
            // alongside so the service can locate the track file.
            intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        }
        else
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }

    // update the 'current time' UI control for player progress
    private void setCurrentTime(String text)
    {
        // Looks the view up once and caches it; later calls, and progressRunnable, reuse the
        // cached view.
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Play track at specified position.
     *
     * @param trackIndex index of track in playlist
     */
    private void playTrack(int trackIndex)
    {
        // update playlist current index
        if (playlist != null)
        {
            // Updates the activity's list index even when no service is bound, so the list still
            // shows the chosen row as current.
            playlist.setCurrentIndex(trackIndex);       // update current track in playlist
        }

        // The item is taken from the adapter rather than the playlist; refreshList gives the
        // adapter this same playlist, so the two agree. recyclerView must exist, which onCreate
        // ensures.
        PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (audioAdapter != null) ? (AudioItem) audioAdapter.getItem(trackIndex) : null;
        if (audioItem != null)
        {
            if (audioService != null)
            {
                // The full playlist goes to the service by reference, with autoplay switched off,
                // so next and previous in the service walk this list.
                audioService.setPlaylist(playlist);         // send reference to the full playlist
                audioService.playerType = 3;
                audioService.setAutoPlay( false);
                // The play action and class come from the service object, and TRACK_INDEX tells it
                // which track to start.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);

                // force the title to be looked up again on the next sync
                titleView = null;

                // start and bind service so it stays active for the duration
                if (!serviceBound)
                {
                    // Binding keeps the service alive while the activity is visible. When already
                    // bound, syncWithService refreshes the UI at once; otherwise
                    // onServiceConnected does so when the bind completes.
                    bindPending = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    syncWithService();
            }
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText mirrors the displayed title so onSaveInstanceState can keep it and the
        // Stopped handling can compare it with the no_track text.
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(title);
    }

    // convert the ringtone type constant into it's string representation
    private String getSoundTypeLabel(int typeId)
    {
        // Maps a RingtoneManager type to its label; any other value throws
        // IllegalArgumentException. Callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
        // TYPE_ALARM.
        int stringResourceId;
        switch (typeId)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringResourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringResourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringResourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + typeId);
        }

        return getString(stringResourceId);
    }

    // dialog ids
    final static int DIALOG_TRACK_INFO = 2;
    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on them
     * to build and fill the track info and progress dialogs.
     */
    final static int DIALOG_PROGRESS = 3;

    private ImageButton playButton, pauseButton, stopButton;
    /**
     * Setting this to null, as playTrack and onStop do, makes syncWithService fetch the
     * now-playing text again on its next run.
     */
    private TextView titleView;

    /**
     * Rebuilds the playlist from the resource arrays. A descriptor with name, load mode, shuffle,
     * repeat and owner is published through the manager's static setCurrentPlaylist before the
     * EXPAND intent starts, and the intent carries the resource ids of the files, titles,
     * descriptions and types arrays. SAVE_AFTER_EXPANDING is true, which is why the
     * PLAYLIST_EXPANDED handler does not save again. The refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylistFromResources()
    {
        // request expansion of the playlist
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252355.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio252355_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio252355/radio_playlist_16";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        // Shuffle follows the current list or service; repeat starts OFF and the PLAYLIST_EXPANDED
        // handler replaces it with getRepeatDefault.
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;       // we'll update after loading the list
        builder.ownerClassName = this.getClass().getName();     // which activity owns this playlist
        Playlist newPlaylist = builder.build();
        Radio252355_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252355_track_files);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252355_track_titles);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252355_track_descriptions);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252355_track_types);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252355_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    // we've got a playlist so display it
    private void refreshList()
    {
        // do nothing if we haven't loaded the UI yet
        if (recyclerView == null)
            return;

        // on first call to refresh, create a new adapter
        // and on subsequent calls, just update existing adapter
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252355));
        else
        {
            // Later refreshes keep the existing adapter and swap its playlist, so scroll state and
            // row views are reused.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // restore the saved list scroll position
        restoreListScroll();

        // if autoplay is set, make sure that's happening but only once
        if ((playlist != null) && (audioService != null))
        {
            // Autoplay starts only when the service is stopped, or paused on a different list; a
            // paused service on this same list is left paused. autoPlayTrack and playOnConnect are
            // reset either way, so a later refresh does not retry.
            if (autoPlayTrack >= 0)
            {
                // isSamePlaylist compares with whatever the service currently holds, which may be
                // null when nothing has been handed over yet.
                final boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playOnConnect = false;
            }
            else if (playOnConnect)
            {
                // Same rule as the autoplay branch but starting from track 0, e.g. a stopped
                // service plays track 0, while one paused on this list stays paused.
                final boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
                {
                    playTrack(0);
                }
                playOnConnect = false;
            }
        }
    }

    /**
     * Shared preferences file that setPlaylistMode and setRepeatMode write their PLAYLIST_MODE and
     * REPEAT_MODE choices to.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Determine the shuffle mode to use.
     * @return ShuffleMode to use
     */
    private Playlist.ShuffleMode getPlaybackMode()
    {
        Playlist.ShuffleMode mode = null;
        if (mode == null)
        {
            // The mode comes from the activity's playlist first, then from the bound service, and
            // is SEQUENTIAL when neither exists.
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads the first visible row saved under "listIndex" in this activity's private preferences,
     * defaulting to 0, and scrolls straight to it. refreshList calls this after every adapter
     * update.
     */
    private void restoreListScroll()
    {
        // restore list view position to match playlist
        SharedPreferences preferences = getPreferences(android.content.Context.MODE_PRIVATE);
        if (preferences != null)
        {
            // jump to saved position, or to beginning if this is a brand new playlist
            int firstVisiblePosition = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (NO_POSITION, e.g. a row
     * taller than the screen), together with the playlist's player state name and current index.
     * commit writes synchronously, so the values are stored before onPause or the refresh that
     * follows returns.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            // save list position to match the local playlist data
            int rowIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            int firstVisiblePosition = 0;
            if (rowIndex != RecyclerView.NO_POSITION)
                firstVisiblePosition = rowIndex;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    // save list position
                    editor.putInt("listIndex", firstVisiblePosition);

                    // save player state and track index, if playlist is valid
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());

                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only with a bound service whose playlist isSamePlaylist this one; receivers, syncing
     * and the prev/next buttons use it to tell whether the service is playing this activity's
     * list.
     */
    private boolean isPlaylistActive()
    {
        boolean active = false;
        if ((audioService != null) && (playlist != null))
            active = playlist.isSamePlaylist(audioService.getPlaylist());

        return active;
    }

    /**
     * Below Android 6.0 no runtime write-settings grant exists, so the answer is true; from 6.0 it
     * reflects Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean writable = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!Settings.System.canWrite(this))
            {
                writable = false;
            }
        }
        return writable;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a device
     * without a phone radio, returns false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // true if the cache service has a file on disk for the given path
    private static boolean isCachedFile(Radio252355 activity, String path)
    {
        // Static and given the activity explicitly because CacheSyncTask calls it from its
        // background thread. False without a connected cache service or with an empty path;
        // otherwise the cache service maps the name to a file path and the file's existence
        // decides.
        return (activity.audioCacheService != null) && (path != null) && (path.length() > 0)
            && new File(activity.audioCacheService.getCachePath(path)).exists();
    }

    private void startRefreshAnimation()
    {
        // Before the menu is built refreshItem is null, so the request is remembered in
        // progressPending and replayed by onCreateOptionsMenu.
        progressPending = (refreshItem == null);

        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    private void stopRefreshAnimation()
    {
        // Clears progressPending too, so a finished refresh is not restarted when the menu is
        // rebuilt.
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    private Runnable progressRunnable = new Runnable()
    {
        public void run()
        {
            // One progress tick: reads the service position, shows it on the seek bar (if any) and
            // the time text, and reposts itself after 1000 ms while the service reports playing.
            // When playback stops the chain ends on its own.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 is shown as "0:00"; the seek bar still receives -1.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                {
                    // no progress bar, so just display current time
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        setCurrentTime("0:00");
                    }

                    // Without a seek bar the tick is posted on the time view instead;
                    // setCurrentTime has just looked it up, so it is set whenever the layout has
                    // that view.
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    // show the pause button while this playlist is playing, otherwise the play button
    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only when playing and the service holds this list. For example,
        // playing true while the service plays another list still shows the play button.
        boolean showPause = playing && isPlaylistActive();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    private void syncWithService()
    {
        // Does nothing unless the bound service is playing this list, so another list's progress
        // never appears here.
        if ((audioService != null) && isPlaylistActive())
        {
            if (audioService.hasCurrentTrack())
            {
                // The title is refreshed only when titleView was dropped (by playTrack or onStop);
                // otherwise NOW_PLAYING_TEXT_CHANGED broadcasts keep it current.
                if (titleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                // display current time
                int position = audioService.getPosition();
                if (position != -1)
                {
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    setCurrentTime("0:00");
                }

                // if playing update progress monitor
                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null)
                    {
                        // Removing before posting keeps exactly one tick chain running however
                        // often this method is called.
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
            else
                setCurrentTime("0:00");

            updatePlayPauseButtons( audioService.isPlaying() );
        }
    }

    /**
     * Publishes the playlist through the manager's static setCurrentPlaylist before starting the
     * SAVE intent, the same handoff expandPlaylistFromResources uses. The manager answers with a
     * PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252355.PlaylistManager.action.SAVE", null,
            this, Radio252355_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252355_playlist.json");
        Radio252355_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Applies the mode to the activity's list and to the service's list (these may be the same
     * object), persists its name under PLAYLIST_MODE, and shows the message when one is given.
     * mode must be non-null because its name is stored.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;

        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Unlike shuffle, repeat is pushed through the service's setter, then stored on the activity's
     * list and persisted under REPEAT_MODE; the message toast is optional.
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
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    // UI item was clicked by user
    @Override
    @SuppressWarnings("unchecked")
    public void onItemClick(int position)
    {
        // Negative positions come from rows without a valid adapter position and are ignored.
        if (position < 0)
        {
            // no item selected
            return;
        }

        playTrack(position);

        // analytics event name and label
        String eventName = getAnalyticsEventName();
        String trackingName = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Builds a row's menu using the row position as the item id and the action constant as the
        // group id; onContextItemSelected reads both back. Long-pressing row 4 and choosing Share
        // yields group SHARE (4) and id 4. Rows outside the playlist get no menu.
        if ((playlist == null) || !playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem item = null;
        item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);     // title of selected item
            menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, mirroring the check setAsSystemSound makes
        // before starting the service.
        if (ringtoneAllowed && hasTelephony())
            menu.add(SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

        if (notificationAllowed)
            menu.add(SET_AS_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);

        if (alarmAllowed)
            menu.add(SET_AS_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);

        if (shareAllowed)
            menu.add(SHARE, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio252355_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings request is handled here. The settings screen's result code is
        // ignored; canWriteSettings is re-checked, and if access was granted the pending request
        // continues into the storage permission step through requestSetAsSystemSound.
        switch (requestCode)
        {
            case WRITE_SETTINGS_PERMISSION_REQUEST:
                // check the result
                if (canWriteSettings())
                {
                    // continue with pending operation
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                    {
                        requestSetAsSystemSound(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    // cancel the operation
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        // super runs for every request code, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int resId = view.getId();
            // Dispatches on the clicked view's id; a click from any other view does nothing.
            if (resId == R.id.play)
            {
                // resume or (re)start if previous playback finished
                if (audioService != null)
                {
                    // send reference to the full playlist if we have one
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 3;

                    // play the current track, or the first one if there is no playlist
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    // analytics event name and label
                    String eventName = getAnalyticsEventName();
                    String trackingName = getActivityTitleForAnalytics();
                }
            }
            else if (resId == R.id.pause)
            {
                if (audioService != null)
                {
                    // Pause and stop are forwarded to the service without checking whose playlist
                    // it holds.
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (resId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (resId == R.id.prev)
            {
                // With the service playing this list, previous goes to the service. Otherwise only
                // the playlist cursor moves back and the list is redrawn; nothing starts playing.
                if (isPlaylistActive())
                {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService( previousIntent );
                }
                else
                {
                    // just move cursor back by one
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (resId == R.id.next)
            {
                // Mirrors previous: the service advances when it plays this list, otherwise the
                // cursor moves with AdvanceMode.MANUAL and the rows redraw.
                if (isPlaylistActive())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService( nextIntent );
                }
                else
                {
                    // just move cursor forward by one
                    if (playlist != null)
                    {
                        playlist.next( Playlist.AdvanceMode.MANUAL );
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (resId == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE based on getPlaybackMode, and shows a
                // toast naming the new state.
                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off));
            }
            else if (resId == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when
                // the list or its mode is missing.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode)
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

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The row position comes back as the item id set by onCreateItemContextMenu; -1 and
        // unknown groups go to the superclass.
        int position = item.getItemId();
        if (position != -1)
        {
            Intent actionIntent;
            switch (item.getGroupId())
            {
                case SET_AS_RINGTONE:
                    // Ringtone path: with write-settings access, go straight to the
                    // storage-permission step; otherwise ask for write-settings first and resume
                    // from onActivityResult. Both routes end in setAsSystemSound.
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            // set the ringtone now
                            requestSetAsSystemSound(SET_AS_RINGTONE, position);
                        }
                        else
                        {
                            // ask the user for permission first
                            requestWriteSettingsPermission(SET_AS_RINGTONE, position);
                        }
                    }
                    break;

                case SET_AS_NOTIFICATION_SOUND:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            // set the notification sound now
                            requestSetAsSystemSound(SET_AS_NOTIFICATION_SOUND, position);
                        }
                        else
                        {
                            // ask the user for permission first
                            requestWriteSettingsPermission(SET_AS_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;

                case SET_AS_ALARM_SOUND:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            // set the alarm sound now
                            requestSetAsSystemSound(SET_AS_ALARM_SOUND, position);
                        }
                        else
                        {
                            // ask the user for permission first
                            requestWriteSettingsPermission(SET_AS_ALARM_SOUND, position);
                        }
                    }
                    break;

                case SHARE:
                    // Share builds the same listening_to text as the share menu item but for the
                    // long-pressed row, then hands it to any app accepting plain text.
                    if (shareAllowed)
                    {
                        actionIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                String shareText = buildNowPlayingText(audioItem);

                                // if we didn't get a title, just use the app name
                                if (shareText.length() == 0)
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appAccentColor));

                                actionIntent = new Intent(android.content.Intent.ACTION_SEND);
                                actionIntent.setType("text/plain");
                                actionIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (actionIntent != null)
                            startActivity(actionIntent);
                    }
                    break;

                // Only marks the item and shows the progress dialog; onPrepareDialog starts the
                // lookup and later replaces the progress dialog with the track info dialog.
                case TRACK_INFO:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            pendingAudioItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;

                // Downloadable, non-live items are fetched into the cache and then played. The
                // play intent, carrying index, player type, playlist id, manager prefix and title,
                // is wrapped in a PendingIntent for the cache side to fire after the download.
                case DOWNLOAD_AND_PLAY:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Separate request codes from RequestCodes.next keep the play and
                            // reload PendingIntents distinct, since PendingIntents differing only
                            // in extras would otherwise match each other.
                            int requestCode = RequestCodes.next();

                            Playlist savedPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY",
                                null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                            if (savedPlaylist != null)
                                playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", savedPlaylist.id);
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", Radio252355_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty())
                                playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);

                            // intent to reload the playlist will be executed by the service after download
                            Intent reloadIntent = Radio252355_PlaylistManager.createLoadIntent(this, "Radio252355_playlist.json");
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                                this, RequestCodes.next(), reloadIntent, 0));

                            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingPlay != null)
                            {
                                // play after download
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(audioItem.uri, false, true, pendingPlay);
                                }
                                else
                                {
                                    // Without a bound cache service the same download is requested
                                    // by intent, with AUTOPLAY true and the pending play intent
                                    // attached.
                                    actionIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    actionIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                                    actionIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                    actionIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", pendingPlay);
                                    startService(actionIntent);
                                }

                                // analytics event name and label
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Plain download for later use, with no autoplay; live streams and
                // non-downloadable items are skipped silently.
                case DOWNLOAD_FILE:
                    // use service if not connected to the cache
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                if (audioCacheService == null)
                                {
                                    actionIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    actionIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                                    actionIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                                    startService(actionIntent);
                                }
                                else
                                    audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;

                case REMOVE_FROM_CACHE_QUEUE:
                    // Cancelling a queued download needs the bound cache service; without it
                    // nothing happens.
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Play and replay are both a restart of the row through playTrack.
                case PLAY_TRACK:
                case REPLAY_TRACK:
                    playTrack(position);

                    // analytics event name and label
                    String eventName = getAnalyticsEventName();
                    String trackingName = getActivityTitleForAnalytics();
                    break;

                // Pause applies only when the service holds this list and the row is its current
                // track, so pausing from a stale row cannot pause another track.
                case PAUSE_TRACK:
                    // pause the player if this track is still playing
                    boolean canApply = ((audioService != null) && (playlist != null));
                    if (canApply)
                    {
                        canApply = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                        if (canApply)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay( false );
                            actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(actionIntent);
                        }
                    }
                    break;

                case STOP_TRACK:
                    // stop the player if this track is still playing
                    canApply = ((audioService != null) && (playlist != null));
                    if (canApply)
                    {
                        canApply = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                        if (canApply)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay( false );
                            actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(actionIntent);
                        }
                    }
                    break;

                // For the current track on the service's list, playback is stopped and the cached
                // size reset to 0; for any other row only the size is reset, and only with a bound
                // cache service. The rows redraw when anything changed.
                case RESTART_TRACK:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean needsNotify = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay( false );
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                                audioCacheService.setSize(playlist.getUri(position), 0);
                            needsNotify = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setSize(playlist.getUri(position), 0);
                            needsNotify = true;
                        }

                        if (needsNotify)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case REMOVE_FROM_CACHE:
                    // use service if not connected to the cache
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (audioCacheService == null)
                            {
                                actionIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                actionIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                                startService(actionIntent);
                            }
                            else
                                audioCacheService.delete(audioItem.uri);
                        }
                    }
                    break;

                default:
                    // Unknown groups are left to the superclass; every handled group falls through
                    // to return true.
                    return super.onContextItemSelected(item);
            }
        }
        else
            return super.onContextItemSelected(item);

        return true;    // consume the event
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Control views are looked up after super.onCreate, so the layout is in place by the time
        // findViewById runs.
        super.onCreate(savedInstanceState);

        localBroadcaster = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252355_activity_title);

        // The music controls are inflated from radio_controls into the stub. NO_ID leaves the
        // inflated root with its own id, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled once; -1 is the not-yet-read marker.
        if (appAccentColor == -1)
            appAccentColor = AppInfo.getAccentColor(this);

        // restore instance state
        boolean trackInfoPending = false;       // true if track info was showing or loading
        // Restores dialog and status state. The "LastBad7Html" key must match the one
        // onSaveInstanceState writes, and a restored pendingAudioItem or open dialog marks track
        // info as pending, which later makes the playlist load with maximum age 0.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = showingTrackInfo || (pendingAudioItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreation after rotation does not
        // replay autoplay.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        playOnConnect = false;

        // initiate a playlist load if no playlist operation is underway
        if (!Radio252355_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandable resources mean a saved list should exist, so it is loaded (maximum age 0
            // while track info is pending, else 24 hours) and the refresh menu item is kept.
            // Otherwise the list is built directly from the resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio252355_track_types, R.array.Radio252355_track_files);
            if (playlistExpandable)
            {
                // we *should* have a saved list, so load it and see if it's stale
                refreshNeeded = true;
                loadPlaylist(showingTrackInfo || trackInfoPending ? 0 : 86400000L);
            }
            else
            {
                // create a new playlist here and display it
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Same descriptor as expandPlaylistFromResources, but fromResources fills the
                // tracks here instead of the manager service.
                builder.name = "Radio252355/radio_playlist_16";
                builder = builder.fromResources(this, R.array.Radio252355_track_files, R.array.Radio252355_track_titles, R.array.Radio252355_track_descriptions, R.array.Radio252355_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getPlaybackMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;       // we'll update after loading the list
                builder.ownerClassName = this.getClass().getName();     // which activity owns this playlist
                playlist = builder.build();
                refreshList();      // display it, and play it if autostart is specified
            }
        }
        else
        {
            // a playlist operation is underway, but make sure UI is up to date
            if (savedInstanceState == null)
            {
                // While a manager operation runs, a fresh start recomputes both flags from the
                // resources; a recreated activity keeps the restored values.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio252355_track_types, R.array.Radio252355_track_files);
            }

            // If the running operation is an expansion, the refresh animation resumes (or waits in
            // progressPending until the menu exists).
            if (Radio252355_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // we want to control stream volume, not ringtone volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // note the screen rotation
        Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay may return null, in which case displayRotation stays -1.
        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();

        // -1 asks applyToolbarColor to take the accent from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // The framework calls this once per dialog id and reuses the dialog until removeDialog;
        // the progress dialog is always removed, so each track info request gets a fresh one.
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                AlertDialog.Builder builder;
                LayoutInflater inflater = LayoutInflater.from(this);
                int resId = R.layout.audio_track_info;
                trackInfoView = inflater.inflate(resId, null);

                builder = new AlertDialog.Builder(this)
                                      .setTitle(R.string.track_info_dialog_title)
                                      .setView(trackInfoView)
                                      .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                                          public void onClick(DialogInterface dialog, int id) {
                                              // Both OK and cancel clear showingTrackInfo, so a
                                              // later save or recreation does not reopen the
                                              // dialog.
                                              Radio252355.this.showingTrackInfo = false;
                                          }
                                      })
                                      .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                          public void onCancel(DialogInterface dialog) {
                                              Radio252355.this.showingTrackInfo = false;
                                          }
                                      });
                dialog = builder.create();
                break;

            case DIALOG_PROGRESS:
                // Indeterminate progress shown while onPrepareDialog's lookup runs.
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the lookup and clears its markers so late callbacks
                        // fail their identity check; with no task running the cancel only closes
                        // the dialog.
                        if (Radio252355.this.pendingMetadataTask != null)
                        {
                            Radio252355.this.pendingMetadataTask.cancel(true);
                            Radio252355.this.pendingMetadataTask = null;
                            Radio252355.this.pendingAudioItem = null;
                            Radio252355.this.removeDialog(DIALOG_PROGRESS);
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
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the radio options menu, then trims it: share is pinned to the action bar when
        // shareVisible, refresh is kept only when refreshNeeded.
        int menuResId = R.menu.radio_list_options_menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(menuResId, menu);

        // optional Share menu item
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
            // remove it from the menu
            menu.removeItem(R.id.share);
        }

        // Keeping the item lets a refresh animation requested earlier (progressPending) start now
        // that its action view exists.
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startRefreshAnimation();
        }
        else
        {
            // remove the refresh option if we have nothing to update
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public void onDelayedAdLoad()
    {
        // After the base class's delayed-load handling, the content ad is loaded into the same
        // layout used in onCreate.
        super.onDelayedAdLoad();

        // load the ad now
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Cancels a running lookup so its callback does not touch dialogs of a destroyed activity.
        if (pendingMetadataTask != null)
        {
            pendingMetadataTask.cancel(true);
            pendingMetadataTask = null;
        }

        pendingAudioItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Shuffle entries, and repeat entries without a playlist, return false so the superclass
        // also sees them.
        boolean handled = true;

        switch (item.getItemId())
        {
            // Saves the scroll position and state, then re-expands the playlist from resources;
            // the receiver installs the result.
            case R.id.refresh:
                // rebuild the playlist from the original track list
                saveListState();

                // re-expand by sending an expand intent
                expandPlaylistFromResources();

                // analytics event name and label
                String eventName = getAnalyticsEventName();
                String trackingName = getActivityTitleForAnalytics();
                break;

            case R.id.share:
                // Prefers the service's now-playing text unless it is empty or the no_track text,
                // appending the uri for remote items. With no service track but a current index,
                // the playlist item's text is used, and the app name is the last fallback.
                String titleText = "";
                if ((audioService != null) && audioService.hasCurrentTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                        titleText = getString(R.string.listening_to, title);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote())
                    {
                        if (titleText.length() > 0)
                            titleText += " ";
                        titleText += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    titleText = buildNowPlayingText( playlist.getCurrentItem() );
                }

                // if we didn't get a title, just use the app name
                if (titleText.length() == 0)
                {
                    titleText = getString(R.string.listening_to, AppInfo.getAppName(this, appAccentColor));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, titleText);
                startActivity(shareIntent);
                break;

            case R.id.stop:
                // stop playback and notify player to stop
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // Always shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode( Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;

            default:
                handled = false;
                break;
        }

        // Either the case handled the item or the superclass gets it.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saved on every pause, so scroll position, player state and current index are stored
        // before the activity can be stopped or killed.
        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Filling is skipped while showingTrackInfo is false, which covers the framework
                // re-preparing a dialog the user already closed.
                if (!showingTrackInfo || (trackInfoView == null))
                    break;

                // An empty or missing title shows the track_has_no_title text instead of a blank
                // line.
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText( ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));

                // Each section (artist, album, year, stream stats, description) follows one rule:
                // heading, divider and text become visible with a non-empty value and GONE
                // otherwise, so the dialog collapses around missing fields.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                titleText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (titleText != null)
                    {
                        titleText.setText(trackInfoArtist);
                        titleText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (titleText != null)
                        titleText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                titleText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (titleText != null)
                    {
                        titleText.setText(trackInfoAlbum);
                        titleText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (titleText != null)
                        titleText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                titleText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (titleText != null)
                    {
                        titleText.setText(trackInfoYear);
                        titleText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (titleText != null)
                        titleText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                titleText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (titleText != null)
                    {
                        titleText.setText(trackInfoShoutcast);
                        titleText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (titleText != null)
                        titleText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                titleText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (titleText != null)
                    {
                        titleText.setText(trackInfoDescription);
                        titleText.setVisibility(View.VISIBLE);

                        // reset dialog scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Posted so the scroll runs after the dialog is laid out; scrolling before
                        // layout has no content height to scroll within.
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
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
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (titleText != null)
                        titleText.setVisibility(View.GONE);
                }
                break;

            case DIALOG_PROGRESS:
                // No item means no lookup was started (e.g. a restored dialog), so the progress
                // dialog is removed on the next loop pass instead of spinning forever.
                if (pendingAudioItem == null)       // we weren't able to start looking up track info
                {
                    if (handler != null)
                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                Radio252355.this.removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    break;
                }

                // Live streams are queried for stream statistics, but only when isNewBadHtml says
                // the uri differs from lastBadHtml; otherwise the dialog opens with the playlist
                // data alone.
                if (pendingAudioItem.type.isLiveStream())
                {
                    if (isNewBadHtml(pendingAudioItem.uri))   // haven't looked up this info yet
                    {
                        final AudioItem audioItem = pendingAudioItem;
                        StreamInfoTask2 task = new StreamInfoTask2(new StreamInfoTask2.DownloadListener2() {
                            // Callbacks compare their item with pendingAudioItem by reference: a
                            // cancelled or replaced lookup only removes the progress dialog.
                            public void onStreamStats(final StreamStats streamStats)
                            {
                                // if an invalid item, dismiss the dialog and do nothing
                                if ((audioItem == null) || (audioItem != pendingAudioItem))
                                {
                                    Radio252355.this.removeDialog(DIALOG_PROGRESS);
                                    return;
                                }

                                if (streamStats != StreamStats.empty())
                                {
                                    Radio252355.this.showTrackInfoDialog(audioItem, streamStats);
                                }
                                else
                                {
                                    // no stats found
                                    Radio252355.this.showTrackInfoDialog(audioItem, StreamStats.empty());
                                }
                            }

                            public void onError(String error, int code)
                            {
                                // if an invalid item, dismiss the dialog and do nothing
                                if ((audioItem == null) || (audioItem != pendingAudioItem))
                                {
                                    Radio252355.this.removeDialog(DIALOG_PROGRESS);
                                    return;
                                }

                                // error looking up stats
                                Radio252355.this.showTrackInfoDialog(audioItem, StreamStats.empty());
                            }
                        });
                        // Kept so cancelling the progress dialog or destroying the activity can
                        // cancel the request.
                        pendingMetadataTask = task;
                        task.execute(pendingAudioItem.uri);
                    }
                    else
                    {
                        // don't bother looking up these stats again
                        showTrackInfoDialog(pendingAudioItem, StreamStats.empty());
                    }
                }
                else
                {
                    // Non-stream tracks are read for embedded tags; the same callback serves asset
                    // files and other uris.
                    final AudioItem item = pendingAudioItem;
                    TrackInfoListener trackInfoCallback = new TrackInfoListener() {
                        public void onTrackInfo(final TrackInfo info)
                        {
                            // if an invalid item, dismiss the dialog and do nothing
                            if ((item == null) || (item != pendingAudioItem))
                            {
                                Radio252355.this.removeDialog(DIALOG_PROGRESS);
                                return;
                            }

                            // on success display popup
                            if (info != null)
                            {
                                // Tag title wins, falling back to the playlist title when empty;
                                // the description always comes from the playlist item.
                                pendingMetadataTask = null;
                                pendingAudioItem = null;
                                trackInfoTitle = info.title;
                                if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0))
                                    trackInfoTitle = item.title;
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoShoutcast = "";
                                trackInfoYear = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                // Dialog changes are posted to the main thread because this
                                // callback may come from the task's completion.
                                if (handler != null)
                                    handler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            Radio252355.this.removeDialog(DIALOG_PROGRESS);
                                            showingTrackInfo = true;
                                            Radio252355.this.showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                            }
                            else
                            {
                                // no tags found, so show what the playlist knows
                                showTrackInfoDialog(item, StreamStats.empty());
                            }
                        }
                    };

                    // Assets are opened by file descriptor. A non-empty playlist.folder is
                    // prefixed, so folder "audio" with uri "a.mp3" opens "audio/a.mp3". A playlist
                    // not loaded yet adds no folder.
                    if (pendingAudioItem.isAsset())
                    {
                        // Stored before execute so cancellation can reach it even if opening the
                        // asset fails below.
                        AssetInfoTask task = new AssetInfoTask( trackInfoCallback);
                        pendingMetadataTask = task;
                        try
                        {
                            String filename = pendingAudioItem.uri;
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                                filename = playlist.folder + "/" + pendingAudioItem.uri;
                            task.execute(getAssets().openFd(filename));
                        }
                        catch (IOException e)
                        {
                            // An unopenable asset clears the pending markers and opens the dialog
                            // with the playlist's data only.
                            e.printStackTrace();
                            pendingMetadataTask = null;
                            pendingAudioItem = null;
                            if (handler != null)
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        Radio252355.this.removeDialog(DIALOG_PROGRESS);
                                        showTrackInfoDialog(item, StreamStats.empty());
                                    }
                                });
                        }
                    }
                    else
                    {
                        // Other tracks go by uri to StreamInfoTask, which reports through the same
                        // callback.
                        StreamInfoTask task = new StreamInfoTask(trackInfoCallback);
                        pendingMetadataTask = task;
                        task.execute(new String[] {pendingAudioItem.uri});
                    }
                }
                break;

        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 come from requestSetAsSystemSound and map back to ringtone,
        // notification and alarm. An empty grantResults means the request was cancelled, and
        // nothing is done.
        switch (requestCode)
        {
            case WRITE_EXTERNAL_STORAGE_REQUEST_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case WRITE_EXTERNAL_STORAGE_REQUEST_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case WRITE_EXTERNAL_STORAGE_REQUEST_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // reset so we don't try to redo the operation
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // reload the list if we were using it previously
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio252355_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylistFromResources();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // load the saved playlist if it is less than 24 hours old
                loadPlaylist( 86400000L );
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is retaining state; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle saveInstanceState)
    {
        // call inherited method first
        super.onSaveInstanceState(saveInstanceState);

        // A lookup in progress is saved as its item, so onCreate treats track info as pending and
        // opens the progress dialog's lookup again.
        if (pendingAudioItem != null)
            saveInstanceState.putParcelable("GettingTrackInfo", pendingAudioItem);

        saveInstanceState.putString("LastBad7Html", lastBadHtml);
        saveInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // TrackInfoScrollY is written and onCreate's default of 0 applies.
        if (showingTrackInfo && (trackInfoView != null))
        {
            // save the dialogs position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                saveInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        saveInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        saveInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        saveInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        saveInstanceState.putString("TrackInfoYear", trackInfoYear);
        saveInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Refresh-animation, refresh-menu and expandable flags are saved so the menu and animation
        // come back as they were.
        saveInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        saveInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        saveInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        saveInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // read the preferred player type
        playerType = PodcastPreferences.getPlayerType(this);

        // ensure we're bound to the service after background kill
        if (!serviceBound && !bindPending)
        {
            // Marked pending before bindService so a concurrent playTrack does not bind again;
            // START with the player type creates or reaches the service.
            bindPending = true;
            Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);

            // bind to service
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // build and register the audio service receiver
        if (audioServiceReceiver == null)
        {
            // Each receiver is built and registered only when its field is null; onStop
            // unregisters and nulls them, so every onStart/onStop pair registers each one exactly
            // once.
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcaster.registerReceiver( audioServiceReceiver, filter);
        }

        // build and register the ringtone service receiver
        if (setRingtoneReceiver == null)
        {
            // The ringtone service reports success and failure with these two actions.
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcaster.registerReceiver( setRingtoneReceiver, filter);
        }

        // build and register the playlist manager receiver
        if (playlistManagerReceiver == null)
        {
            // Playlist manager broadcasts for load success and failure, save, expansion and
            // errors, all routed to PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252355.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252355.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252355.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252355.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // create a receiver to handle playlist load and save actions
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcaster.registerReceiver( playlistManagerReceiver, filter);
        }

        // sync with service player
        syncWithService();
    }

    @Override
    public void onStop()
    {
        // Saves an expandable playlist unless the manager is already saving or expanding, then
        // tears down everything onStart set up: cache sync, blink, binding, receivers and progress
        // ticks. Cached views are dropped so they are looked up again next time.
        super.onStop();

        // save the expandable playlist unless the manager is already saving or expanding it
        if (playlistExpandable && !Radio252355_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // terminate cache sync
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (blinkTask != null)
        {
            blinkTask.stop();
        }

        if (serviceBound)
        {
            // Unbinding resets bindPending as well, so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcaster.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcaster.unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcaster.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        if (timeCurrentView != null)
        {
            // Removing the pending tick ends the progress chain while the activity is not visible.
            timeCurrentView.removeCallbacks(progressRunnable);
        }

        // release cached views
        titleView = null;
        seekBar = null;

        // Collapses the refresh view and clears progressPending; the saved flags still restore it
        // after recreation.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int background, int foreground)
    {
        // A background of -1 keeps the music controls' current color; the foreground is applied in
        // either case, where -1 means the toolbar theme's color.
        if (background != -1)
        {
            // set background color of the music controls based on toolbar swatch
            toolbarColor = background;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // set foreground color for the specified toolbar
        applyToolbarColor(foreground);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Every layout lookup in onCreate relies on audio_main being the content view.
        setContentView(R.layout.audio_main);
    }

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Takes the service object from the binder, syncs the UI, and restarts the blink if this
        // list is paused. It then reconciles playlists: an empty service gets this list, while a
        // service already on the same playlist supplies its instance to the activity and adapter.
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            syncWithService();

            if ((audioService != null) && isPlaylistActive())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkTask != null)
                        blinkTask.start();
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                // ensure we have the right playlist loaded
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service list is treated as no playlist, so this one is handed
                // over with autoplay off.
                if ((servicePlaylist == null) || servicePlaylist.size() == 0)
                {
                    // service is not accessing a playlist, so give it ours
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 3;
                    audioService.setAutoPlay( false );
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // Adopting the service's instance makes index and state changes from either
                    // side visible to both.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay( false );

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(playlist);
                }

                // Unlike refreshList, autoplay here starts without checking whether the service is
                // already playing; both paths reset the flags so it happens once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    playOnConnect = false;
                }
                else if (playOnConnect)
                {
                    // ensure connection should start playback at track 0
                    playTrack(0);

                    // only start playback once per start
                    playOnConnect = false;
                }
            }
        }

        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // preload runs before switchTo, so audio_cache.dat is loaded before the activity's own
            // Radio252355_cache.dat becomes the active file.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheConnected = true;
            audioCacheService.preload("audio_cache.dat");
            audioCacheService.switchTo("Radio252355_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name)
        {
            cacheConnected = false;
            // The loader depends on the cache connection and is dropped with it.
            trackInfoLoader = null;
        }
    };

    /**
     * Created on the thread that constructs the activity, the main thread, so every post runs on
     * the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Visibility the next blink tick will apply; flipped by blinkTask each run.
     */
    private boolean blinkVisible = false;

    /**
     * Turns service broadcasts into UI updates, ignoring all of them unless the bound service is
     * playing this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // ignore service calls if the playlist is not the active one
            if (!isPlaylistActive())
                return;

            // handle events
            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
                // valueOf requires the STATE extra to be the exact name of a PlaybackState
                // constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateName );
                switch (state)
                {
                    // While buffering, the title updates, pause shows, the blink stops with the
                    // time left visible, and the progress resets to zero.
                    case Preparing:
                        // buffering a track so update ui
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkTask != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");

                        break;

                    // Playing resyncs title, time and progress ticks and ends any blink left from
                    // a pause.
                    case Playing:
                        // update ui with current playback info
                        syncWithService();
                        updatePlayPauseButtons(true);

                        if (blinkTask != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;

                    // Paused swaps in the play button and starts the time display blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null)
                            blinkTask.start();
                        break;

                    // Stopped zeroes the seek bar and time, shows the play button and ends the
                    // blink.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkTask != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        // A stopped player clears a title that is not the no_track text.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            // prefer the default text if no current track
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so the current row's indicator matches the
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action))
            {
                // The new position comes in the SEEK_POSITION extra, defaulting to 0, and goes to
                // both the seek bar (if present) and the time text.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text shows no_track. When the service is stopped and the current title is
                // not no_track, the text is replaced by an empty string instead.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    nowPlayingText = getString(R.string.no_track);
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                    && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                {
                    // prefer the default text if no current track
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action))
            {
                // nothing to do here
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action))
            {
                // show the error in the status display
                String errorText = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                // Errors replace the title text; a broadcast without a message leaves the title
                // unchanged.
                if (errorText != null)
                    setTrackTitle(errorText);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // handle events
            if ("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action))
            {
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
     * Installs playlists from the manager: loaded and expanded lists take the activity's current
     * repeat and shuffle modes, are reconciled with the service and shown. A failed load triggers
     * an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // handle events
            if ("com.mivorio.dev542436.app514676.Radio252355.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // if the service is playing the current playlist, make sure
                // the loaded playlist tracks the service
                boolean wasMatchingPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                // A loaded list keeps the activity's current repeat mode (OFF without a list) and
                // shuffle mode.
                Playlist.RepeatMode repeatMode = getRepeatDefault();
                Playlist.ShuffleMode shuffleMode = Radio252355.this.getPlaybackMode();
                // The manager publishes its result in a static slot; a null value leaves the
                // current list in place.
                Playlist loadedPlaylist = Radio252355_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Reconciles the service's current track into the new list before it is shown.
                    syncPlaylistToService(playlist);

                    refreshList();
                    // A loaded list is saved back; expanded lists are saved by the manager itself.
                    savePlaylist();

                    // wasMatchingPlaylist was computed before the swap: true when the service held
                    // no list or the old one, in which case the new list replaces it in the
                    // service.
                    if (wasMatchingPlaylist)
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }

                    syncWithService();
                    // A paused service on this list restarts the blink, since the reloaded UI
                    // starts with the time visible.
                    if ((audioService != null) && isPlaylistActive())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTask != null)
                                blinkTask.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev542436.app514676.Radio252355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // read failed so expand the playlist
                expandPlaylistFromResources();
            }
            else if ("com.mivorio.dev542436.app514676.Radio252355.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same as the loaded case except the list is not saved again and the refresh
                // animation is stopped afterwards.
                boolean wasMatchingPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatDefault();
                Playlist.ShuffleMode shuffleMode = Radio252355.this.getPlaybackMode();
                Playlist loadedPlaylist = Radio252355_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistToService(playlist);

                    refreshList();
                    // the expanded playlist is already saved

                    if (wasMatchingPlaylist)
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev542436.app514676.Radio252355.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev542436.app514676.Radio252355.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Error broadcasts without a STATUS extra are ignored; the value must name a
                // PlaylistStatus constant.
                String status = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (status == null)
                    return;

                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                switch (playlistStatus)
                {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Background pass reconciling cache entries with files on disk and with the playing track. The
     * activity field must be set before execute. It returns whether any cache state changed, and
     * the rows are redrawn on the main thread if so.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio252355 activity;       // required

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean updateFileStates = false;

            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                boolean caching = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean playingSyncList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in as current,
                    // so no row of this list counts as playing.
                    AudioItem audioItem = playingSyncList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.size();
                    // Checking isCancelled each pass lets onStop's cancel end the loop early.
                    for (int j = 0; j < len && !isCancelled(); j++)
                    {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item == null)
                            continue;

                        // try to clean up files that aren't saved locally
                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(audioItem);
                        if (activity.audioCacheService.hasEntry(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // An entry flagged as cached whose file is missing, or whose cache is
                            // disabled, loses its cached flag.
                            if (cacheItem.cached)
                            {
                                boolean found = caching && Radio252355.isCachedFile(activity, cacheItem.fileName);
                                if (!found)
                                {
                                    // can't find a file that should be there!
                                    activity.audioCacheService.setFlag(uri, false);
                                    updateFileStates = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED entry gets its cached flag when the file is
                                // present, or drops back to NONE when it is not.
                                boolean found = caching && Radio252355.isCachedFile(activity, cacheItem.fileName);
                                if (found)
                                    activity.audioCacheService.setFlag(uri, true);
                                else
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                updateFileStates = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued downloadable, non-live entries are
                            // started now.
                            if (autoDownload && (state == CacheItem.CacheState.QUEUED))
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                            {
                                // A PLAYING or STREAMING mark left on a row that is no longer the
                                // service's current track is reset to STOPPED.
                                if (!playingSyncList || !isCurrent)
                                {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    updateFileStates = true;
                                }
                            }
                        }

                        // The service's current track is marked STREAMING or PLAYING while
                        // playing, or PAUSED while paused.
                        if (playingSyncList && isCurrent)
                        {
                            // is current track playing?
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                updateFileStates = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                updateFileStates = true;
                            }
                        }
                    }
                }
                else
                {
                    // With no service bound only the file checks run; playback marks are left
                    // untouched.
                    int len = activity.playlist.size();
                    for (int j = 0; j < len && !isCancelled(); j++)
                    {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item == null)
                            continue;

                        // try to clean up files that aren't saved locally
                        String uri = item.uri;
                        if (activity.audioCacheService.hasEntry(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached)
                            {
                                boolean found = caching && Radio252355.isCachedFile(activity, cacheItem.fileName);
                                if (!found)
                                {
                                    // can't find a file that should be there!
                                    activity.audioCacheService.setFlag(uri, false);
                                    updateFileStates = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean found = caching && Radio252355.isCachedFile(activity, cacheItem.fileName);
                                if (found)
                                    activity.audioCacheService.setFlag(uri, true);
                                else
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                updateFileStates = true;
                            }
                        }
                    }
                }
            }

            return updateFileStates;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // doInBackground always returns a Boolean, so the cast holds.
            boolean updateFileStates = (Boolean) result;

            // A cancelled pass leaves the list alone, and an unchanged one does not redraw.
            if (!isCancelled() && updateFileStates)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
            // do nothing - activity is shut down
        }
    }
}
