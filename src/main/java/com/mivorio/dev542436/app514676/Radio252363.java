/*
 * Drives a radio station list screen: it shows a playlist in a RecyclerView, binds to AudioService
 * and controls it by sending play, pause, stop, previous and next intents, and mirrors the
 * service's state from local broadcasts. The playlist is either built at once from resource arrays
 * or, when those arrays call for it, loaded from or expanded into a JSON file by
 * Radio252363_PlaylistManager, whose results reach PlaylistManagerReceiver and replace the
 * playlist field. The playlist and audioService fields are the shared state most methods read.
 * audioService is only set once playbackConnection connects, so most paths check it for null.
 * Receivers and the service binding are set up in onStart and removed in onStop, while track-info
 * dialogs, list position and several flags survive recreation through the saved bundle and
 * preferences.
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
 * Serves as the click listener for the control buttons and as the row-click and context-menu
 * listener handed to PlaylistAdapter in refreshList, so every user action on the list or the
 * controls arrives in onClick, onItemClick or onCreateItemContextMenu.
 */
public class Radio252363 extends MivorioActivity implements
    View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener  {

    /**
     * Kept so restoreListPosition and saveListPosition can scroll to, and read, the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Playlist being shown. onCreate sets it when the playlist is built from resources. It is
     * replaced by the manager's loaded or expanded playlist, or by the service's own instance when
     * onServiceConnected finds it is the same playlist, after which the adapter and the service
     * share one object.
     */
    private Playlist playlist;
    /**
     * When true, the next refreshList or service connection starts track 0 if nothing else is
     * playing, and the flag is then cleared; onCreate resets it to false.
     */
    private boolean autoPlayFirst;
    /**
     * True when the resource arrays say the playlist must go through the manager. It decides
     * whether onStop saves the playlist and whether onRestart reloads it, and it is restored from
     * the saved bundle so a recreated activity need not recheck while the manager is busy.
     */
    private boolean expandable;
    /**
     * Last toolbar background colour from onToolbarSwatchReady, used to paint the music controls.
     */
    private int toolbarColor;
    /**
     * Colour for the control icons and texts. applyThemeColors overwrites it from the toolbar
     * theme or from a colour passed in, and accentColor starts there as a copy of it.
     */
    private int iconColor = -536870913;
    private int accentColor = -536870913;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private Toast toast = null;
    private View trackInfoView;
    /**
     * -1 means the app's accent colour has not been read yet; onCreate fills it once, and it is
     * passed to AppInfo.getAppName when building share text.
     */
    int appAccentColor = -1;

    /**
     * Track index asked for through the launching intent's AutoPlayTrack extra, -1 when none.
     * refreshList or onServiceConnected consumes it once and resets it to -1 whether or not
     * playback started.
     */
    private int autoPlayTrack = -1;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Dropped when the cache service disconnects.
     */
    private TrackInfoLoader cacheSession;
    /**
     * Set when the framework asks for a non-configuration instance during recreation, and cleared
     * again in onPause.
     */
    private boolean configurationChanging;

    /**
     * Asks the playlist manager service to load the playlist saved in PLAYLIST_FILENAME, passing
     * maxAgeMillis through unchanged. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast: PlaylistManagerReceiver adopts the loaded playlist or falls
     * back to expandPlaylist. onCreate passes 0 while a track-info dialog is shown or being
     * fetched and 86400000 otherwise, and onRestart passes 86400000.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252363.PlaylistManager.action.LOAD",
            null, this, Radio252363_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Texts shown by DIALOG_TRACK_INFO. They are filled just before showDialog, read in
     * onPrepareDialog, and written to the saved bundle so the dialog can be refilled after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Holds the station statistics text for live streams and an empty string for other items.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details are being fetched. The context menu sets it before showing the progress
     * dialog, onPrepareDialog consumes it, and it is cleared when a fetch finishes, fails or is
     * cancelled. It is saved as a parcelable, and onCreate treats its presence after recreation as
     * an open track-info request.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose statistics fetch failed with an I/O or parse error.
     * isNewHtml compares against it, so asking again for that stream skips the network and shows
     * the item with empty statistics. Volatile because a task callback writes it.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is open. The dialog's OK and cancel handlers clear it, and
     * onPrepareDialog only fills the view when it is set.
     */
    boolean showingTrackInfo;

    /**
     * Asks the playlist manager to expand the playlist from the resource arrays and save the
     * result. A playlist built here with only name, load mode, current shuffle and repeat modes
     * and owner class goes into the manager's static current-playlist slot, and the intent carries
     * the ids of the files, titles, descriptions and types arrays. The refresh animation runs
     * until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252363.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio252363_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = PLAYLIST_ID;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName(); // Running activity's fully qualified name
        Playlist dummyPlaylist = expander.build();

        // Set before startService, so the slot already holds this playlist when the intent is
        // sent; the receiver later reads the result back from the same slot through
        // getCurrentPlaylist.
        Radio252363_PlaylistManager.setCurrentPlaylist(dummyPlaylist);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio252363_track_files);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio252363_track_titles);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio252363_track_descriptions);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio252363_track_types);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shows an OK/Cancel dialog with one listener for both buttons, so callers switch on the
     * button id; dismissing it with back or by touching outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Reuses a single Toast so a new message replaces the one on screen instead of queueing behind
     * it; null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Builds the share text for an item. With a title, any non-empty album, artist and year are
     * appended in parentheses, comma separated, and a remote item then gets a space and its URI;
     * for example title Song, empty album, artist Band, year 1999 gives Song (Band, 1999). Without
     * a title the URI alone is used. The result always passes through the listening_to format,
     * even when it is empty.
     */
    private String getListeningText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                // The third slot inside the parentheses is filled from the item's year field.
                String shoutcast = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
                if (hasAlbum || hasArtist || hasShoutcast) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasShoutcast) {
                            title += ", " + shoutcast;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasShoutcast) {
                            title += ", " + shoutcast;
                        }
                    }
                    else if (hasShoutcast) {
                        title += shoutcast;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                result = title;
            }
            else {
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    result = item.uri;
                }
            }
        }
        result = getString(R.string.listening_to, result);
        return result;
    }

    /**
     * True when the device reports a phone type, and also when no telephony service is returned;
     * only a reported PHONE_TYPE_NONE counts as no telephony. Both the ringtone menu entry and
     * setting a ringtone depend on it.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Gives radio_event; the word is lower-cased before the suffix is added.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    // UI label for a ringtone type
    private String getRingtoneLabel(int type) {
        // Only the three RingtoneManager types used by setAsRingtone are accepted; any other value
        // throws IllegalArgumentException.
        int resId;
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
     * Points the list at the current playlist, creating the PlaylistAdapter on first use and
     * swapping its playlist afterwards, then restores the saved scroll position. When both the
     * playlist and the service are present it performs a one-time auto-play: autoPlayTrack takes
     * precedence over autoPlayFirst, and playback starts only when the service is stopped, or
     * paused on a different playlist.
     */
    private void refreshList() {
        // Nothing to fill before onCreate has found the RecyclerView.
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(Radio252363.this, this, this, playlist, R.layout.audio_list_row_radio252363);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds before ||, so this reads stopped, or paused-and-not-same; a service
                // paused on this same playlist stays paused.
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(autoPlayTrack);
                }
                // Consumed even when playback did not start, so the request is tried only once.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(0);
                }
            } else {
                // No auto-play request: return without touching autoPlayFirst.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Preferences that persist PLAYLIST_MODE and REPEAT_MODE as enum names.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * serviceBound becomes true in onServiceConnected; bindRequested is set when bindService is
     * called, so onStart and playTrack do not bind twice while the connection is pending.
     * unbindPlaybackService resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private static boolean flagEnabled = true;
    /**
     * Only MEDIA_MOUNTED counts; a read-only mount is treated as not mounted, and setAsRingtone
     * then refuses.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
    /**
     * Feature switches for the context menu and the share action. With the values set here the
     * ringtone, notification and alarm entries are not added and their selection cases do nothing,
     * while share is offered both in the row menu and as an always-visible action.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * True only when the service is known and holds the same playlist as the one shown, judged by
     * isSamePlaylist rather than object identity; most service-facing UI updates are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23, WRITE_SETTINGS is a special permission checked at run time. On older releases
     * it is granted with the app, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Ringtone request carried across permission prompts: pendingType is one of the
     * REQUEST_ANDROID_PERMISSION_WRITE_EXTERNAL_STORAGE_* codes and pendingIndex the playlist
     * index. -1 in either means nothing is pending, and each path that ends a request resets both.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Records the request, then asks the user to grant WRITE_SETTINGS. OK opens the system screen
     * for this package with request code 50, and onActivityResult resumes through
     * requestRingtoneSet if the permission was granted; Cancel, any other button or dismissing the
     * dialog forgets the request.
     */
    private void requestWriteSettings(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                            startActivityForResult(intent, REQUEST_ANDROID_PERMISSION_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingIndex = -1;
                }
            });
    }

    /**
     * Second permission step for setting a sound; type is request code 1, 2 or 3, not a
     * RingtoneManager type. Without WRITE_EXTERNAL_STORAGE the permission is requested with type
     * as the request code, after a rationale dialog when the system asks for one, and
     * onRequestPermissionsResult maps the code back to a sound type. With the permission held, the
     * code is mapped here and setAsRingtone runs at once.
     */
    private void requestRingtoneSet(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRationale) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch(which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingType serves as the request code so the result handler
                                    // knows which sound to set.
                                    ActivityCompat.requestPermissions(Radio252363.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    });
            }
            else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        }
        else {
            // Permission already granted, so we can just do it
            switch(type) {
                case Radio252363.REQUEST_ANDROID_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case Radio252363.REQUEST_ANDROID_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case Radio252363.REQUEST_ANDROID_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request is finished, so both pending values are cleared.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_ANDROID_PERMISSION_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        requestRingtoneSet(pendingType, pendingIndex);
                    }
                }
                else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;

            default:
                // Unrecognized request code
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case REQUEST_ANDROID_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_ANDROID_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ANDROID_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Checks the request step by step before handing it to SetRingtoneService. External storage
     * must be mounted, a playlist must exist, the index must be valid and the item must not be a
     * live stream. A ringtone, unlike a notification or alarm sound, also needs telephony. Each
     * failed check shows a long toast. The service gets the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(Radio252363.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(Radio252363.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(Radio252363.this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)),
                            Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(Radio252363.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Radio252363.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Radio252363.this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies a shuffle mode to the shown playlist and to the service's playlist, which may be a
     * different object, then persists it with a synchronous commit. Options-menu callers pass a
     * null message and so show no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Like setPlaylistMode, but the service side goes through audioService.setRepeatMode; the
     * shown playlist is then updated and REPEAT_MODE persisted.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The current playlist's repeat mode, or OFF without one, so playlists built and loaded here
     * keep the repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * False for a null URI and for the URI whose last statistics fetch failed, so only other
     * streams are fetched.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Resolving the path needs the bound cache service; without it, or with a null or empty name,
     * the file is treated as missing.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Fixed settings for this screen: no seek bar, the elapsed-time and now-playing texts are
     * shown, and caching is off. The false from isCacheEnabled is what onServiceConnected passes
     * to setAutoPlay.
     */
    private static boolean needsSeekBar() {
        return false;
    }

    private static boolean showsTimeText() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service holds this activity's current playlist object, only its state is
                // copied below. Otherwise the service must hold the same playlist as newPlaylist,
                // or the method returns and leaves the service's playlist in place.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's current index is kept only if it still points at the
                    // item the service is playing; otherwise the playing item is looked up in
                    // newPlaylist, first as an item and then by URI. For example a service at
                    // index -1 playing an item found at index 2 of newPlaylist selects 2; an item
                    // not found leaves -1 and no selection is copied.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Runs whenever the service already had a playlist, so the new playlist takes over
                // the service's player state.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist; the playlist is then handed over with
            // no index or state transfer.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    /**
     * The ticker may stop in its hidden phase, so the time text is made visible again; nothing
     * happens if either the ticker or the view is missing.
     */
    private void stopBlinking() {
        if (blinkTicker != null && timeCurrentView != null) {
            blinkTicker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the seek bar lazily, since onStop clears the cached reference; the time text is reset
     * even when the layout has no seek bar.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void startBlinking() {
        if (blinkTicker != null) {
            blinkTicker.start();
        }
    }

    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the track in the shown playlist and fetches the item from the adapter, so
     * recyclerView must already be set. It then hands the playlist to the service with auto-play
     * off and sends the service's play action with the track index. While audioService is still
     * null nothing is sent; a pending autoPlayTrack is then handled by onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached title view makes updatePlaybackUi look it up again and set
                // the title from the service's now-playing text.
                titleView = null;
                // When the service is not bound yet, the play intent doubles as the bind intent;
                // once bound, the UI is refreshed directly.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_GROUP, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(RINGTONE_GROUP, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_GROUP, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = false;
        int index = menuItem.getItemId();
        if (index != -1) {
            int group = menuItem.getGroupId();
            switch(group) {
                // The fetch itself starts in onPrepareDialog for DIALOG_PROGRESS, which reads
                // pendingItem.
                case TRACK_INFO_GROUP:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            pendingItem = item;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    handled = true;
                    break;

                // The settings permission is sought first, and the storage permission step follows
                // in requestRingtoneSet; the notification and alarm cases below use the same
                // order.
                case RINGTONE_GROUP:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneSet(REQUEST_ANDROID_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                        }
                        else {
                            requestWriteSettings(REQUEST_ANDROID_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                        }
                    }
                    handled = true;
                    break;

                case NOTIFICATION_GROUP:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneSet(REQUEST_ANDROID_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
                        }
                        else {
                            requestWriteSettings(REQUEST_ANDROID_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
                        }
                    }
                    handled = true;
                    break;

                case ALARM_GROUP:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneSet(REQUEST_ANDROID_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, index);
                        }
                        else {
                            requestWriteSettings(REQUEST_ANDROID_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, index);
                        }
                    }
                    handled = true;
                    break;

                // Shares plain text built from the item, falling back to the app name when the
                // text is empty; a missing playlist or item shows a toast and starts nothing.
                case SHARE_GROUP:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String listeningTo = getListeningText(item);
                                if (listeningTo.length() == 0) {
                                    String appName = AppInfo.getAppName(this, appAccentColor);
                                    listeningTo = getString(R.string.listening_to, appName);
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;

                // Starts a download without playing it, through the bound cache service if there
                // is one, otherwise by starting AudioCacheService with the DOWNLOAD action. Live
                // streams and non-downloadable items are skipped.
                case CACHE_GROUP:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Downloads the item and plays it once the download completes. A play intent for
                // AudioService carries index, player type, playlist id, manager prefix and title,
                // plus a pending intent that reloads the saved playlist. It is wrapped in a
                // service PendingIntent and handed to the cache service, or to a DOWNLOAD intent
                // with AUTOPLAY set.
                case START_CACHE_PLAYBACK_GROUP:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Fresh request codes keep these PendingIntents distinct, since
                            // intents that differ only in extras would otherwise match an existing
                            // PendingIntent.
                            int requestCode = RequestCodes.next();
                            Playlist intentPlaylist = playlist;

                            String itemTitle = item.title;
                            Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY",
                                null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", PLAYER_TYPE);
                            if (intentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", intentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio252363_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", itemTitle);
                            }

                            // Restore playlist on autoplay
                            Intent restoreIntent = Radio252363_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            PendingIntent loadIntent = PendingIntent.getService(this, RequestCodes.next(),
                                restoreIntent, 0);
                            playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT", loadIntent);

                            PendingIntent autoplayIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(item.uri, false, true, autoplayIntent);
                                }
                                else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", item.uri);
                                    cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                // Can't start audio service
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                    break;


                // Cancels a running download of the item; this needs the bound cache service.
                case CANCEL_DOWNLOAD_GROUP:
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    handled = true;
                    break;

                // Deletes the cached file, directly when the cache service is bound, otherwise by
                // starting AudioCacheService with the DELETE action.
                case DELETE_CACHE_GROUP:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (cacheService == null) {
                                Intent deleteIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            }
                            else {
                                cacheService.delete(item.uri);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Pause and stop act only when the service plays this playlist and the row is its
                // current track.
                case PAUSE_GROUP:
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (playlist != null && playlist.isCurrentIndex(index)) {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;

                case STOP_GROUP:
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (playlist != null && playlist.isCurrentIndex(index)) {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;

                // Both groups restart the row's track through playTrack.
                case PLAY_GROUP:
                case PLAY_AGAIN_GROUP:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                // If the row is the track playing from this playlist, playback is stopped first.
                // The cache service then records size 0 for the URI when it is bound, and the list
                // is redrawn in either branch that acted.
                case REMOVE_FROM_CACHE_GROUP:
                    boolean listChanged = false;
                    if (audioService != null && playlist != null) {
                        boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isSame && playlist.isCurrentIndex(index)) {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setSize(playlist.getUri(index), 0);
                            }
                            listChanged = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(index), 0);
                            listChanged = true;
                        }

                        if (listChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

            }
        }
        return handled || super.onContextItemSelected(menuItem);
    }

    /**
     * Shows pause in place of play only when playing is true and the service plays this playlist;
     * both buttons are looked up lazily and toggled between VISIBLE and GONE.
     */
    private void updatePlayButtons(boolean playing) {
        boolean isCurrentPlaylist = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;

                    Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    // Plays the playlist's current index, or 0 when there is no playlist.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", PLAYER_TYPE);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // A true result implies audioService is non-null, which the intent below relies
                // on.
                boolean isCurrent = isPlayingCurrentPlaylist();
                if (isCurrent) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                boolean isCurrent = isPlayingCurrentPlaylist();
                if (isCurrent) {
                    Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // getRepeatMode gives OFF when the playlist or its mode is missing.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : getRepeatMode();
                switch(mode) {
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
     * Created while the activity is constructed on the main thread, so runnables posted from task
     * callbacks run on the UI thread where dialogs and fields are updated.
     */
    private final Handler uiHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252363_activity_title);

        // Inflates the radio controls into the stub; an inflated id of -1 leaves the inflated
        // layout's own id in place.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(-1);
            View controlsView = musicControls.inflate();
            if (controlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView; it is used without a null check here and in
        // several later paths.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appAccentColor == -1) {
            appAccentColor = AppInfo.getAccentColor(this);
        }

        // Restore any saved state
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            // gettingTrackInfo is also set when a pending item was saved, so either case makes the
            // load below use a maximum age of 0.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // Key spelled LastBad7Html; onSaveInstanceState writes the same key, so the two must
            // change together.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last title shown, put back on screen before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        // Read only on a fresh start, so a recreated activity does not auto-play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // Load playlist and refresh list
        if (!Radio252363_PlaylistManager.isLoadingOrExpanding(this)) {
            // The choice depends only on the types and files arrays.
            expandable = Playlist.isExpandable(this,
                R.array.Radio252363_track_types,
                R.array.Radio252363_track_files);
            if (expandable) {
                needsRefresh = true;
                long maxAgeMillis = 0;
                // An open or pending track-info dialog keeps the maximum age at 0 instead.
                if (!showingTrackInfo && !gettingTrackInfo) {
                    maxAgeMillis = 86400000; // Load anything less than 24 hrs old
                }
                loadPlaylist(maxAgeMillis);
            }
            else {
                // Builds the full playlist from the four resource arrays with the current shuffle
                // and repeat modes and shows it without waiting for the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = PLAYLIST_ID;
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                    R.array.Radio252363_track_files,
                    R.array.Radio252363_track_titles,
                    R.array.Radio252363_track_descriptions,
                    R.array.Radio252363_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        }
        else {
            // Manager busy: on a fresh start the refresh action is decided from the resources,
            // while a recreated activity keeps its restored flags. The running load or expansion
            // reports back through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                expandable = Playlist.isExpandable(this,
                    R.array.Radio252363_track_types,
                    R.array.Radio252363_track_files);
                needsRefresh = expandable;
            }
            if (Radio252363_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Rotation at creation, stored in lastRotation.
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the icon colour from the toolbar theme.
        applyThemeColors(-1);
    }

    private int lastRotation = -1;

    /**
     * Connection to AudioService. On connect it stores the service, refreshes the controls and
     * resumes blinking if this playlist is paused. It then reconciles playlists: an empty service
     * gets this playlist, and a service already holding the same playlist has its instance adopted
     * by the activity and the adapter. Finally a pending autoPlayTrack, or else autoPlayFirst, is
     * started.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; the checks below allow for a null
            // result.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            showsTimeText();
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Sync the playlist with the service
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has nothing to play, so it takes this playlist.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // From here on the activity, the adapter and the service hold one playlist
                    // object.
                    playlist = servicePlaylist;
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(isCacheEnabled());
                    isCacheEnabled();

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                isCacheEnabled();
                // autoPlayTrack takes precedence over autoPlayFirst, and both are cleared after
                // one attempt.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is reset; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound;

    /**
     * Connection to the audio cache service: it stores the service, loads the shared cache file
     * and switches to this screen's own cache file; on disconnect the flag and cache session are
     * dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.preload(AUDIO_CACHE_FILE);
            cacheService.switchTo("Radio252363_cache.dat");
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSession = null;
            isCacheEnabled();
        }
    };

    /**
     * Puts the current playlist in the manager's static slot and asks the service to save it to
     * PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252363.PlaylistManager.action.SAVE",
            null, this, Radio252363_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio252363_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Each tick flips the elapsed-time view between visible and invisible, which makes a paused
     * position blink; blinkVisible holds the phase for the next tick.
     */
    private BlinkTimer blinkTicker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    /**
     * Looks the time view up on first use; layouts without it are tolerated.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Refreshes the elapsed time from the service every second, rescheduling itself only while the
     * service is playing, so it stops on pause or stop. A position of -1 means nothing is playing
     * and shows 0:00. Without a seek bar it posts on timeCurrentView, which setTimeText has just
     * looked up.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                final int NOT_PLAYING = -1;
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != NOT_PLAYING) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(formatTime(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    showsTimeText();
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != NOT_PLAYING) {
                        setTimeText(formatTime(seekPosition));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private String statusText;

    /**
     * statusText keeps the shown title for the saved bundle and for the Stopped and now-playing
     * checks in AudioServiceReceiver.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * refreshPending remembers a requested refresh animation until the menu item exists;
     * needsRefresh decides whether the refresh action stays in the menu; refreshItem is that
     * action, whose expanded view is the animation.
     */
    private boolean refreshPending;
    private boolean needsRefresh;
    private MenuItem refreshItem;

    /**
     * Expands the refresh action once the menu is built; until then the request is recorded and
     * onCreateOptionsMenu calls back here.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }

    /**
     * Collapses the refresh action and drops any deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Refreshes the title, elapsed time and play/pause buttons, only while the service plays this
     * playlist. The title is fetched only when titleView is unset, which playTrack arranges. Any
     * queued progressUpdater is removed before posting, so only one is scheduled at a time.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            boolean hasCurrentTrack = audioService.hasCurrentTrack();
            if (hasCurrentTrack) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                // -1 means there is no position yet.
                setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Shuffle mode comes from the shown playlist, then from the service, then defaults to
     * SEQUENTIAL; a playlist whose mode is null gives null here.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved;
     * activity-private preferences keep one value per screen.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int topItem = 0;
            topItem = preferences.getInt("listIndex", topItem);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topItem);
            }
        }
    }

    /**
     * Records the first fully visible row, with NO_POSITION (when no row is fully visible) stored
     * as 0, together with the playlist's player state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topItem == RecyclerView.NO_POSITION) {
                topItem = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topItem);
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
     * Chooses the icon colour, then paints the play, pause and stop icons and the title and time
     * texts with it. A color of -1 means take it from the toolbar theme's text colour, keeping the
     * previous value when the theme attribute is missing. The accent colour is derived from the
     * same theme, with the icon colour as its fallback.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        }
        else {
            iconColor = color;
        }
        accentColor = iconColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
        }

        ImageView imageView;
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Creates managed dialogs. The progress dialog cancels the fetch when dismissed with back. The
     * track-info dialog inflates its view once and keeps it in trackInfoView for onPrepareDialog
     * and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder;
        switch(id) {
            case DIALOG_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only an active task is cancelled; removeDialog discards the dialog, so
                        // the next request builds a new one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;

            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Vertical scroll of the track-info description, saved and restored across recreation and
     * reset to 0 for each new dialog.
     */
    int scrollY;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the track_has_no_title text.
                        String textLabel = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(textLabel);
                    }

                    View header;
                    View separator;

                    // Artist
                    header = trackInfoView.findViewById(R.id.artist_heading);
                    separator = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    header = trackInfoView.findViewById(R.id.album_heading);
                    separator = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    header = trackInfoView.findViewById(R.id.year_heading);
                    separator = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separator = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    header = trackInfoView.findViewById(R.id.description_heading);
                    separator = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Posted so the scroll happens after layout, when the description has
                            // a height to scroll within.
                            final ScrollView scrollView = (ScrollView)trackInfoView
                                .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, scrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_PROGRESS:
                // A live stream fetches station statistics unless its URI failed last time; any
                // other item reads tags from a packaged asset or over the network. With no pending
                // item the dialog is removed on the next pass of the message loop.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        boolean needsFetch = isNewHtml(item.uri);
                        if (needsFetch) {
                            pendingItem = item;
                            StreamInfoTask2.DownloadListener2 streamCallback = new StreamInfoTask2.DownloadListener2() {
                                @Override
                                public void onError(String uri, int code) {
                                    // An unusable reply is remembered in lastBadHtml.
                                    if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE)
                                        lastBadHtml = uri;
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_PROGRESS);
                                    Toast.makeText(Radio252363.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onStreamStats(StreamStats stats) {
                                    showTrackInfo(item, stats);
                                }
                            };

                            StreamInfoTask2 statsTask = new StreamInfoTask2(streamCallback);
                            pendingTask = statsTask;
                            statsTask.execute(new String[]{item.uri});
                        }
                        else {
                            // Stream whose URI failed last time: show the item's own details with
                            // empty statistics.
                            showTrackInfo(item, StreamStats.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // A null result gives empty strings, so the dialog still opens
                                // with the no-title fallback.
                                final String title = info != null ? info.title : "", album = info != null ? info.album : "";
                                final String artist = info != null ? info.artist : "", year = info != null ? info.year : "";
                                pendingTask = null;
                                pendingItem = null;
                                // Results are applied through uiHandler, so fields and dialogs are
                                // updated on the UI thread.
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            trackInfoTitle = title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            scrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Assets are opened relative to the playlist folder when one is set; for
                        // example folder radio and URI a.mp3 give radio/a.mp3.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            pendingTask = assetTask;
                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            }
                            catch(IOException ex) {
                                ex.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showToast(getString(R.string.could_not_read_asset, item.uri));
                                            removeDialog(DIALOG_PROGRESS);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Clears the request, then on the UI thread replaces the progress dialog with the track-info
     * dialog. Empty statistics give just the item title. Otherwise the song title follows after a
     * blank line, and the statistics text lists online state, current and unique listeners, peak,
     * maximum and bitrate, one per line. Artist, album and year are blank for streams.
     */
    private void showTrackInfo(final AudioItem item, final StreamStats stats) {
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    // Empty statistics are recognised by identity with StreamStats.empty().
                    if (stats == null || stats == StreamStats.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String stationInfo;
                        String newLine = System.getProperty("line.separator");
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + stats.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        stationInfo = "";
                        // A non-zero status counts as online.
                        stationInfo += getString(stats.status != 0 ? // Online
                            R.string.metadata_status_online : R.string.metadata_status_offline);
                        stationInfo += newLine;
                        stationInfo += getString(R.string.metadata_current_listeners,
                            stats.currentListeners, stats.uniqueListeners);
                        stationInfo += newLine;
                        stationInfo += getString(R.string.metadata_peak_listeners, stats.peakListeners);
                        stationInfo += newLine;
                        stationInfo += getString(R.string.metadata_max_listeners, stats.maxListeners);
                        stationInfo += newLine;
                        stationInfo += getString(R.string.metadata_bitrate, stats.bitrate);
                        trackInfoShoutcast = stationInfo;
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    scrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                String listeningTo = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        String url = currentItem.uri;
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = getListeningText(playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0) {
                    String appName = AppInfo.getAppName(this, appAccentColor);
                    listeningTo = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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

            // Saves the scroll position, then has the manager expand the playlist again from
            // resources.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252363_activity_title);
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
        return reachabilityChecker.isReachable(this, "material");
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configurationChanging = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (expandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio252363_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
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
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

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
                // Taken from the live scroll view, so the restored dialog reopens at the same
                // place.
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", expandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Created and registered in onStart, unregistered and set to null in onStop; null means not
     * registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; the receivers are registered with it, so only broadcasts sent through
     * the local manager inside the app reach them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set by playbackConnection and cleared in onDestroy; null until the first bind completes.
     */
    private AudioService audioService;

    /**
     * Reacts to AudioService broadcasts, ignoring them all unless the service plays this playlist.
     * State changes update the buttons, blinking, title and time and redraw the list; position
     * changes update the time; now-playing changes update the title; errors show their message as
     * the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingCurrentPlaylist = isPlayingCurrentPlaylist();
            if (!isPlayingCurrentPlaylist) {
                return;
            }

            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for
                // anything else.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch(state) {
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();
                        // On stop the title is cleared, but only when a title other than the
                        // no_track placeholder is showing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        needsSeekBar();
                        showsTimeText();
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(formatTime(seekPosition));
                }
                else {
                    showsTimeText();
                    int seekPosition = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(seekPosition));
                }
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                // Null or empty text shows no_track. Real text that arrives while the service is
                // stopped, with a title other than the placeholder showing, blanks the title
                // instead.
                boolean isSpecialText = nowPlayingText == null ||
                    nowPlayingText.length() == 0;
                if (isSpecialText) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
                String errorData = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                if (errorData != null) {
                    setTrackTitle(errorData);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results. Loaded and expanded playlists replace the shown one,
     * keep the current repeat and shuffle modes, are synced into the service and shown, and a
     * loaded playlist is also saved back. NOT_LOADED falls back to expansion, and an ERROR
     * carrying ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean attachToService = true;
            if ("com.mivorio.dev542436.app514676.Radio252363.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before it is replaced: the new one is handed to
                // the service only if the service exists and has no playlist or the same one.
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    attachToService = false;
                }
                // The current modes are read before replacement so they carry over onto the loaded
                // playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio252363_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    needsSeekBar();
                    showsTimeText();
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
                return;
            }
            if ("com.mivorio.dev542436.app514676.Radio252363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev542436.app514676.Radio252363.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expanded = Radio252363_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    isCacheEnabled();
                }
                stopRefreshAnimation();
                return;
            }
            // Matches only ERROR; PLAYLIST_SAVED falls through with no action.
            if (!"com.mivorio.dev542436.app514676.Radio252363.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.mivorio.dev542436.app514676.Radio252363.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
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

    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            // Bind to the audio service
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev542436.app514676.audio.action.START",
                null, Radio252363.this, AudioService.class);
            intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", PLAYER_TYPE);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252363.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.Radio252363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.Radio252363.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.Radio252363.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev542436.app514676.Radio252363.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Unbinds only if a connection was made, and clears both flags so the next onStart binds
     * again.
     */
    private void unbindPlaybackService() {
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (expandable && !Radio252363_PlaylistManager.isSavingOrExpanding(Radio252363.this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        stopBlinking();
        unbindPlaybackService();

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView titleView;

    @Override
    public void onResume() {
        super.onResume();
    }

    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;

    // Reconciles cached item states with the files on disk and the current playback state
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Radio252363 owner;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] ignored) {
            Playlist playlist = owner.playlist;
            boolean changed = false;
            if (playlist != null && owner.cacheService != null) {
                boolean allowNetwork = CacheSettings.isCacheEnabled();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared with
                    // AudioItem.empty().
                    AudioItem currentTrack = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = owner.playlist.size();
                    for(int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentTrack);
                            if (owner.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                // A cached flag is cleared when caching is off or the file no
                                // longer exists.
                                if (cacheItem.cached) {
                                    if (!(allowNetwork && owner.cacheFileExists(cacheItem.fileName))) {
                                        // The downloaded file is gone
                                        owner.cacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowNetwork && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setFlag(url, true);
                                    }
                                    else {
                                        owner.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Read from the entry fetched before the updates above.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto-download on, queued items that are downloadable and
                                // not live streams are started.
                                if (autoQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.download(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrent)) {
                                    owner.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Mirror the playback state of the current track
                            if (isCurrentPlaylist && isCurrent) {
                                // Streaming or local playback picks STREAMING or PLAYING, paused
                                // picks PAUSED, and any other state, such as stopped, leaves the
                                // entry as it is.
                                CacheItem.CacheState playState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                owner.cacheService.setState(url, playState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the cached flag and DOWNLOADED entries are
                    // reconciled, counting a change for each entry touched.
                    int numItems = owner.playlist.size();
                    for(int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (allowNetwork && owner.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // The downloaded file is gone
                                    owner.cacheService.setFlag(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowNetwork && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setFlag(url, true);
                                    }
                                    else {
                                        owner.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.cacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a Boolean, so the cast holds.
            boolean changed = (Boolean)result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Cache file preloaded when the cache service connects, before switching to this screen's own
     * file.
     */
    private static final String AUDIO_CACHE_FILE = "audio_cache.dat";
    /**
     * File the manager saves this screen's playlist to and loads it from.
     */
    private static final String PLAYLIST_FILENAME = "Radio252363_playlist.json";
    private static final String PLAYLIST_ID = "Radio252363/radio_playlist_24";
    /**
     * Player type sent to AudioService with play requests from this screen.
     */
    private static final int PLAYER_TYPE = 3;

    /**
     * Storage permission request codes, one per sound type; they also serve as pendingType values
     * and are mapped back to RingtoneManager types.
     */
    private static final int REQUEST_ANDROID_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_ANDROID_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_ANDROID_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the write-settings screen, apart from the storage codes 1 to 3.
     */
    private static final int REQUEST_ANDROID_PERMISSION_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids used by onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    // Context menu groups
    private static final int RINGTONE_GROUP = 1;
    /**
     * The item id of each context menu entry carries the row index, and these ids give its action.
     */
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int TRACK_INFO_GROUP = 6;
    private static final int START_CACHE_PLAYBACK_GROUP = 11;
    private static final int CACHE_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_GROUP = 13;
    private static final int PLAY_GROUP = 14;
    private static final int PLAY_AGAIN_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int REMOVE_FROM_CACHE_GROUP = 18;
    private static final int DELETE_CACHE_GROUP = 19;
}
