/*
 * An activity that lists a radio playlist in a RecyclerView and drives a bar of playback controls
 * by binding to AudioService and sending it action intents. The playlist is either built straight
 * from resource arrays or loaded and expanded by Radio252440_PlaylistManager, whose local
 * broadcasts replace the playlist field and pass it to the service. Track info uses two managed
 * dialogs: progress dialog 3 starts a background task for pendingItem, and its callback fills the
 * trackInfo fields before showing dialog 2. Setting a ringtone first needs write-settings access,
 * then storage permission. onStart binds and registers the receivers, and onStop undoes both.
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
 * Receives clicks from the control-bar buttons and row taps and context-menu requests from
 * PlaylistAdapter. For each row, the context menu's group id selects the action and its item id
 * carries the row index.
 */
public class Radio252440 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * -1 means not yet resolved. onCreate fills it from AppInfo only while it is still -1, and the
     * share fallbacks pass it to AppInfo.getAppName.
     */
    int accentColor = -1;
    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance because it is static. isParentReachable asks it about this activity
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker navigator = new MivorioActivity.ParentChecker();
    /**
     * Holds the last real swatch color. onToolbarSwatchReady writes it only when the color is not
     * -1, then paints the control bar with it.
     */
    private int swatchColor;
    /**
     * The last text passed to setTitleText. It is saved in the instance bundle and compared with
     * the no_track string so that a stop does not blank that placeholder.
     */
    private String statusText;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so that a finished background pass cannot touch the rows of
     * a stopped screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The inflated body of track-info dialog 2. onPrepareDialog fills its rows, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. It is restored from the bundle in onCreate,
     * set to 0 by every callback that shows new info, and applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2, written by the callbacks just before showDialog(2). An empty or
     * null artist, album, year, stream-stats or description value hides that row with its heading
     * and separator.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info dialog 3 is fetching. It is saved in the bundle when non-null, so that
     * after recreation onCreate sees a fetch in progress and onPrepareDialog can start it again.
     */
    AudioItem pendingItem;
    /**
     * The running info task. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared by every callback that finishes the fetch.
     */
    TrackInfoTask pendingTask;
    /**
     * URL of the last stream whose stats request failed with a parse or IO error. It is volatile
     * because StreamInfoCallback.onError writes it, and isNewBadUrl reads it when deciding whether
     * to ask again.
     */
    volatile String lastBadUrl;
    /**
     * playlistExpandable means the playlist comes from the manager service rather than directly
     * from resources. startPlaybackPending asks for track 0 once the service and list are ready.
     * retainedInstance is set only during a configuration-change retain.
     */
    private boolean playlistExpandable, startPlaybackPending, cacheBound, retainedInstance;
    /**
     * serviceStarted is set before bindService returns, so a second onStart cannot bind again
     * while the connection is still pending. onStop resets both flags.
     */
    private boolean serviceBound = false, serviceStarted = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * progressWhenReady records a request to expand the refresh action that arrived before the
     * menu existed, and onCreateOptionsMenu replays it. needRefreshAction keeps the refresh item
     * in the menu at all.
     */
    private boolean progressWhenReady, needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible. It is cleared by the dialog's OK button and by
     * cancel, and it is saved so that rotation shows the dialog again with the same fields.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private TrackInfoLoader cacheInfo;
    private SeekBar seekBar;
    private TextView timeCurrentView, trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * -1 in both means no ringtone request is waiting. They carry the menu choice and the row
     * across the permission dialogs, the settings screen and the permission callback.
     */
    private int pendingPermissionType = -1, pendingItemIndex = -1;
    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * A single Toast that is reused. Repeated shuffle or repeat taps replace its text instead of
     * queuing new toasts.
     */
    private Toast toast = null;
    /**
     * Both are overwritten by applyToolbarTheme. toolbarColor tints the control-bar buttons and
     * texts, and toolbarTextColor is derived from it through the toolbar theme.
     */
    private int toolbarColor = -536870913, toolbarTextColor = -536870913;
    /**
     * Feature switches. The first four decide which context-menu entries are added and are checked
     * again when an entry is picked. shareInMenu pins the share action in the toolbar or removes
     * it.
     */
    private boolean ringtoneEnabled = false, notificationSoundEnabled = false, alarmSoundEnabled = false,
            shareEnabled = true, shareInMenu = true;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252440_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static ParentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return navigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The candidate parent activities are listed in the activity_000_classes string array
     * resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A primaryColor of -1 leaves the previous control-bar background as it is. The text color
     * goes on to applyToolbarTheme, where -1 falls back to the toolbar theme's own text color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryTextColor) {
        if (primaryColor != -1) {
            swatchColor = primaryColor;
            LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarTheme(primaryTextColor);
    }

    /**
     * Builds the share or now-playing sentence for one item. For example, title "Song", album "A",
     * no artist, year "1999" and a remote uri u give "Song (A, 1999) u" wrapped in the
     * listening_to string. A null item wraps an empty string.
     */
    private String nowPlayingText(AudioItem item) {
        String track = "";
        if (item != null) {
            track = item.title;
            if (track != null && track.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Parentheses are added only when at least one of album, artist or year is
                // non-empty, so a bare title gets no empty "()".
                if (hasAlbum || hasArtist || hasYear) {
                    track += " (";
                    if (hasAlbum) {
                        track += album;
                        if (hasArtist) {
                            track += ", " + artist;
                        }
                        if (hasYear) {
                            track += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        track += artist;
                        if (hasYear) {
                            track += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        track += year;
                    }
                    track += ")";
                }
                // Only remote items append their uri, separated by a space from the title part.
                // This happens only on the branch with a title.
                if (item.isRemote()) {
                    if (track.length() > 0) {
                        track += " ";
                    }
                    track += item.uri;
                }
            }
            else {
                track = item.uri;
                if (track == null || track.length() <= 0) {
                    track = "";
                }
                else {
                    track = item.uri;
                }
            }
        }
        // The track text is always wrapped in the listening_to format, even when it is empty.
        return getString(R.string.listening_to, track);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request codes 1, 2 and 3 are the pendingPermissionType values used by
     * requestRingtonePermission, and they map to the ringtone, notification and alarm types.
     * pendingItemIndex supplies the row because the permission answer arrives long after the menu
     * choice.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared on every path, including denial and codes meant for the
        // base class, so a stale index cannot be used later.
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Second step of setting a sound: storage write permission. The pending fields are stored
     * first because any asynchronous path ends in onRequestPermissionsResult, which reads them. If
     * permission is already granted, the sound is set at once and the pending state is cleared.
     */
    private void requestRingtonePermission(int permissionType, int itemIndex) {
        pendingPermissionType = permissionType;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the explanation dialog comes first. Only its
            // positive button issues the real request, and cancel or negative clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingPermissionType (1 to 3), so
                                        // onRequestPermissionsResult can tell which sound type was
                                        // asked for.
                                        ActivityCompat.requestPermissions(Radio252440.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    default:
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else {
                // No rationale is needed, so the request goes straight out with the sound type as
                // its request code.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        }
        else {
            switch (permissionType) {
                case 1:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * First step of setting a sound when the app may not write system settings. After the user
     * confirms, the system write-settings screen opens with request code 50. onActivityResult then
     * checks again and continues into the storage-permission step.
     */
    private void requestWriteSettingsPermission(int permissionType, int itemIndex) {
        pendingPermissionType = permissionType;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI points the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Request code 50 returns from the write-settings screen. The result code is not used, because
     * canWriteSettings is checked again. If access was granted and a request is still pending,
     * control goes on to the storage step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingItemIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The same click listener serves both buttons and switches on which button was pressed.
     * Dismissing the dialog with back or an outside tap goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * After the base class's delayed ad hook runs, the content ad is loaded again into the
     * contentAdLayout container.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, ad);
    }

    /**
     * Write-settings access is a runtime grant only from API 23 (M). Older releases report true
     * without asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as telephony being present. Only a reported
     * PHONE_TYPE_NONE returns false, which hides the ringtone entry and blocks the ringtone type
     * in setAsRingtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The share item is either pinned as an always-visible action with its icon or removed. The
     * refresh item is kept only when needRefreshAction is set, and a refresh expansion asked for
     * before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // refreshMenuItem must be set before showRefreshAction runs, or that method would just
            // defer the request again.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Expands the refresh item's action view if the menu exists. Otherwise it sets
     * progressWhenReady so onCreateOptionsMenu expands the item once it is inflated.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears progressWhenReady as well, so a menu created later does not expand a refresh that has
     * already ended.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * processed marks items handled here. Anything left false, including both shuffle items, is
     * also passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before expansion starts, so refreshList's
                // restoreScrollPosition returns to the same row when PLAYLIST_EXPANDED arrives.
                saveListPosition();
                reloadPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;

            // Playback commands go to the service as startService intents carrying the service's
            // stop action, not as direct method calls.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                processed = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The three repeat items are consumed only when a playlist exists. Otherwise they fall
            // through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            // Share text is taken from the service when it has a current track, skipping the
            // no_track placeholder, with a remote item's uri appended. Otherwise it comes from the
            // playlist's current item. If both give nothing, it falls back to the app name inside
            // listening_to.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = nowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                processed = true;
                break;

            default:
                break;
        }
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Writes the mode to both the activity's playlist and the service's playlist, since the two
     * can be different objects, and stores its enum name under PLAYLIST_MODE. commit writes
     * synchronously. Menu callers pass a null description, so no toast is shown for them.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String description) {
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
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * The service receives the mode through its setter, the activity's playlist through the field,
     * and preferences under REPEAT_MODE. A toast appears only for the indicator taps, which pass a
     * description.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String description) {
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
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * Null or empty text shows nothing. Otherwise the one shared Toast is created on first use and
     * its text is replaced.
     */
    private void showToast(String text) {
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
     * Hands the given playlist to the audio service, keeping the service's current track
     * when it is already playing the same playlist.
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service holds a playlist object other than this activity's, the new
                // list is handed over only if isSamePlaylist matches. A different list returns
                // early and leaves the service untouched.
                if (!current.equals(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only while it still points at the
                    // item the service is actually playing. Otherwise the playing item is searched
                    // in the new list, first as an item and then by uri. For example, a reload
                    // that moves the playing uri to row 2 gives index 2.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so rows can show whether
                // the kept track is playing or paused.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Managed dialogs. Id 3 is an indeterminate progress dialog whose cancel aborts the running
     * info task. Id 2 is the track-info dialog, whose inflated view is kept in trackInfoView so
     * onPrepareDialog can fill it every time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            // Removing dialog 3 discards it, so the next showDialog(3) creates it
                            // anew and onPrepareDialog starts a new fetch.
                            removeDialog(3);
                        }
                    }
                });
                break;

            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops onSaveInstanceState and onPrepareDialog
                                // from bringing the dialog back after rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For id 3 it starts the fetch that matches
     * pendingItem's kind. For id 2 it copies the trackInfo fields into the dialog rows.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3:
                AudioItem item = pendingItem;
                if (item != null) {
                    // For live streams, a URL that did not fail last time gets a StreamInfoTask2
                    // stats request. A URL equal to lastBadUrl, or a null one, skips the network
                    // and shows the title and description with empty stats.
                    if (item.type.isLiveStream()) {
                        if (isNewBadUrl(item.uri)) {
                            pendingItem = item;
                            StreamInfoCallback callback = new StreamInfoCallback(this, item);
                            StreamInfoTask2 task = new StreamInfoTask2(callback);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, StreamStats.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        MetadataInfoCallback callback = new MetadataInfoCallback(this, item);
                        // An asset is opened from the app's assets. A non-empty playlist folder is
                        // prefixed, so folder "music" with uri "a.mp3" opens "music/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;
                            try {
                                String filename = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new AssetErrorRunnable(this, item));
                                }
                            }
                        }
                        else {
                            // Other non-stream items read their tags from the uri with
                            // StreamInfoTask and the same metadata callback.
                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new ClearTrackInfoRunnable(this));
                }
                break;

            case 2:
                // Only done while showingTrackInfo is set. Each optional field toggles its
                // heading, separator and text together, and the title falls back to the
                // track_has_no_title string when empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View separator = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    separator = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    separator = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separator = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    separator = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the text just set has been
                                // laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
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
        }
    }

    /**
     * Returns true when the URL is non-null and differs from the last URL whose stats request
     * failed. A null URL counts as known-bad.
     */
    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * pendingTask and pendingItem are cleared at once, but the dialog work is posted to the
     * activity's handler. The progress dialog is removed before dialog 2 is prepared from the
     * fields set in the runnable.
     */
    private void showTrackInfo(final AudioItem item, final StreamStats stats) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String text = "";
                    // Stats identical to StreamStats.empty() count as no stats, and only the item
                    // title is shown.
                    if (stats != null && stats != StreamStats.empty()) {
                        // Stream stats add the current song after a blank line under the item
                        // title, so "Station" with song "Tune" becomes "Station", an empty line,
                        // then "Tune". The text field gets the online or offline status, then
                        // listener counts, peak, maximum and bitrate, one per line.
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = (stats.getSongTitle().length() > 0)
                                ? (item.title + newLine + newLine + stats.getSongTitle())
                                : item.title;
                        text = getString((stats.status != 0) ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, stats.currentListeners,
                                        stats.uniqueListeners) +
                                    newLine +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = text;
                    // Stream stats carry no artist, album or year, so those rows are cleared and
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) triggers onPrepareDialog, which reads the fields assigned just
                    // above, so they must be set first.
                    showDialog(2);
                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * A named preference file for shuffle and repeat modes. It is separate from the
     * activity-private getPreferences file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Play gives the activity's playlist to the service and starts the play action at its current
     * index, or 0 when there is no playlist. Prev and next go to the service only when it holds
     * this playlist; otherwise they move the local current index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                int trackIndex;
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on getPlaylistMode, and
                // confirms with a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
                // there is no playlist.
                switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
     * Order of preference: the activity's playlist, then the bound service, then SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The current list's mode, else OFF, so a reload keeps repeat.
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * A negative index is ignored. Any other index plays that row through playTrack.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        else {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Entries are added only for a valid row. Each entry uses its action code as the group id
        // and the row index as the item id, which onContextItemSelected decodes. The track-info
        // entry needs a non-null item, and the ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no row, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1 to 3 pick the sound type. The settings step comes first when write access
            // is missing; otherwise control goes straight to the storage-permission step.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            // Shares the tapped row's sentence from nowPlayingText, with the app name as fallback
            // for an empty sentence. A missing item or playlist shows an error toast instead.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String message = nowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        AppInfo.getAppName(Radio252440.this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Track info stores the row in pendingItem and shows dialog 3, whose onPrepareDialog
            // starts the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;

            // Download-then-play for non-live, downloadable items. A PLAY intent for AudioService,
            // with the row, playlist id, manager prefix and title, is wrapped in a PendingIntent
            // for the cache service to fire, together with a second PendingIntent that loads the
            // saved playlist file.
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        int requestCode = RequestCodes.next();
                        String title = selectedItem.title;
                        Intent intent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio252440_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio252440_PlaylistManager.createLoadIntent(this,
                                "Radio252440_playlist.json");
                        intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pi = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pi != null) {
                            // A bound cache service takes the call directly. Otherwise the cache
                            // service is started with a DOWNLOAD intent carrying the source uri,
                            // the autoplay flag and the play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.uri, false, true, pi);
                            }
                            else {
                                intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", pi);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Plain download with autoplay off, sent the same two ways as above.
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service. There is no intent fallback here.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only on the row that is current in the service's copy of this
            // playlist, and they turn off autoplay first.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Stops playback when the row is the current track, and sets the row's cache size to 0
            // in the cache service. The rows are redrawn only when something was done.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updateList = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(itemId), 0);
                        }
                        updateList = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getUri(itemId), 0);
                        updateList = true;
                    }
                    if (updateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the row's cached file through the bound service, or through a DELETE intent
            // when the service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(selectedItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports the item as consumed, even when its feature switch is off
        // and nothing happened.
        return true;
    }

    /**
     * True when the service holds a playlist that isSamePlaylist as this activity's, whatever the
     * playback state.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * On connection, the service is taken from the binder's reference, the controls are synced,
     * and blinking starts if this list is paused. If the service already has a non-empty copy of
     * this list, that instance replaces ours so its current index is kept. Otherwise ours is
     * handed to the service. Any pending autoplay then runs.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            syncPlaybackState();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() ==
                    AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio252440.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Radio252440.this.playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A track requested by the launching intent wins over the generic start. Both
                // requests are consumed so they cannot play twice.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // preload with the shared cache file name runs before switchTo with this screen's own
            // file name.
            audioCacheService.preload("audio_cache.dat");
            audioCacheService.switchTo("Radio252440_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // cacheInfo is dropped together with the connection.
            cacheInfo = null;
        }
    };

    /**
     * Inflates the control bar before looking up its buttons, restores the dialog and title state,
     * and reads an autoplay row only on a fresh start. It then either asks the manager service for
     * the playlist or builds it from resources. While the manager is already busy, it waits for
     * the manager's broadcasts instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio252440_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated root's own id instead of assigning one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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
        RecyclerView recycler = recyclerView;
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }
        boolean gettingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_BUNDLE_KEY);
            // gettingInfo is true when the info dialog was open or a fetch was pending.
            gettingInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString(LAST_BAD_7_BUNDLE_KEY);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_BUNDLE_KEY);
            if (pendingItem != null) {
                gettingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_BUNDLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_BUNDLE_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_BUNDLE_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_BUNDLE_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_BUNDLE_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_BUNDLE_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_POS_BUNDLE_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_BUNDLE_KEY);
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_BUNDLE_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_BUNDLE_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_BUNDLE_KEY);
        }
        Intent intent = getIntent();
        // Only a fresh start reads AutoPlayTrack, so recreation after rotation does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;
        if (!Radio252440_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio252440_track_types,
                    R.array.Radio252440_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Loads the saved playlist with a maximum age of 86400000 ms (24 hours). While
                // track info is showing or being fetched, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !gettingInfo ? 86400000L : 0L);
            }
            else {
                // A fixed playlist is built synchronously from the four resource arrays under the
                // name "Radio252440/radio_playlist_74", with the stored shuffle mode and repeat
                // off, then bound at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio252440/radio_playlist_74";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Radio252440_track_files, R.array.Radio252440_track_titles,
                        R.array.Radio252440_track_descriptions, R.array.Radio252440_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else {
            // The manager is still loading or expanding from an earlier instance. Its broadcast
            // will deliver the list, so only the flags are set, and only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio252440_track_types,
                        R.array.Radio252440_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio252440_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, ad);
        // The rotation at creation is kept in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyToolbarTheme(-1);
    }

    /**
     * A -1 input takes the text color of the toolbar theme. If no theme is found, toolbarColor
     * keeps its previous value. toolbarTextColor is the theme's accent color for toolbarColor. The
     * play, pause and stop buttons and both texts use toolbarColor.
     */
    private void applyToolbarTheme(int primaryTextColor) {
        if (primaryTextColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                toolbarColor = primaryTextColor;
            }
        }
        else {
            toolbarColor = primaryTextColor;
        }
        toolbarTextColor = toolbarColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId),
                    toolbarColor);
        }
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(toolbarColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(toolbarColor);
        }
        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * telephony when the type is a ringtone. Each failure shows its own toast. A passing item is
     * sent to SetRingtoneService with the playlist folder and the ringtone type.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Play and pause are shown one at a time. Pause appears only when show is true and the service
     * holds this playlist, so a service busy with another list always shows play.
     */
    private void updatePlayPauseVisibility(boolean show) {
        boolean playing = show && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing unless the service holds this playlist. The title is set only while
     * trackTitleView is null, which is the case after playTrack or onStop. A position of -1 shows
     * "0:00", and the once-per-second progress loop is restarted only while playing.
     */
    private void syncPlaybackState() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int duration = audioService.getPosition();
                setTimeText((duration != -1) ? TimeFormatter.format(duration)
                        : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing the callback before posting keeps a single progress loop instead of
                    // stacking one per call.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The time text is made visible again, since blinking can stop while it is hidden.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * True only with a bound cache service, a non-empty name, and a file existing at the service's
     * cache path for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Binds the playlist to the list and starts any pending playback.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created on the first call and reused afterwards, with only its playlist
        // replaced.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio252440));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // A requested row plays only when the service is stopped, or paused on a different
            // playlist, so a paused track of this list is not replaced. The request is consumed
            // either way.
            if (autoPlayTrack >= 0) {
                boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (startPlaybackPending) {
                boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylist)) {
                    playTrack(0);
                }
            }
            else {
                // Without any pending request the method returns early, and startPlaybackPending
                // stays as it is.
                return;
            }
            startPlaybackPending = false;
        }
    }

    /**
     * statusText keeps the text for the instance bundle and for the no_track comparisons.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Background pass that reconciles each playlist row's cache entry with the files on disk and
     * the service's playback state. It returns true when an entry changed, so onPostExecute
     * redraws the rows. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio252440 activity;
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentList = activity.playlist;
            boolean modified = false;
            if (currentList != null && activity.audioCacheService != null) {
                // onWifi holds CacheSettings.isCacheEnabled and connected holds
                // CacheSettings.isAutoDownloadEnabled.
                boolean onWifi = CacheSettings.isCacheEnabled();
                boolean connected = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The service's current item counts only when the service holds this playlist.
                    // Otherwise AudioItem.empty() is compared against each row instead.
                    AudioItem playingItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioUri = item.uri;
                            boolean thisItem = item.isSameAs(playingItem);
                            if (activity.audioCacheService.hasEntry(audioUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
                                // A cached flag is cleared when caching is off or its file has
                                // gone. A DOWNLOADED entry without the flag is flagged if its file
                                // exists, or reset to NONE if not.
                                if (cacheItem.cached) {
                                    if (!(onWifi && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(audioUri, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(audioUri, true);
                                    } else {
                                        activity.audioCacheService.setState(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded when auto-download is enabled and
                                // the item is downloadable and not live.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaylist || !thisItem) {
                                        activity.audioCacheService.setState(audioUri, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The current row mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused. A stopped service skips the row
                            // without marking a change.
                            if (isPlaylist && thisItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(audioUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setState(audioUri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(audioUri, CacheItem.CacheState.PAUSED);
                                }
                                else {
                                    continue;
                                }
                                modified = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the cached-file checks run. Rows without an entry, or
                    // not flagged and not DOWNLOADED, are skipped.
                    for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioUri = item.uri;
                            if (activity.audioCacheService.hasEntry(audioUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
                                if (cacheItem.cached) {
                                    if (onWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(audioUri, false);
                                }
                                else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                else {
                                    if (onWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(audioUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(audioUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cache = activity.audioCacheService;
            }
            return modified;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled pass never touches the adapter.
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * The manager service answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the
     * receiver fall back to reloadPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252440.PlaylistManager.action.LOAD", null,
                this, Radio252440_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252440_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Hands the manager a newly built playlist with this screen's name and modes, plus the
     * resource ids it expands from, and asks it to save the result. The refresh action stays
     * expanded until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void reloadPlaylist() {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252440.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio252440_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio252440/radio_playlist_74";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio252440_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio252440_track_files);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio252440_track_titles);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio252440_track_descriptions);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio252440_track_types);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252440_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252440.PlaylistManager.action.SAVE", null,
                this, Radio252440_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252440_playlist.json");
        // The playlist reaches the service through the static setCurrentPlaylist, not through the
        // intent, so it must be set before startService.
        Radio252440_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Handles the manager service's results. A loaded or expanded list replaces the playlist
     * field, keeps the old list's repeat and shuffle modes, goes through adoptPlaylist and is
     * rebound to the adapter. A missing saved file triggers expansion, and an expansion error
     * collapses the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.Radio252440.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, since it compares the service's
                // list with the old one. A service without a playlist also receives the new list.
                boolean handToService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read from the old list before it is replaced, so a reload keeps
                // the user's settings.
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist currentList = Radio252440_PlaylistManager.getCurrentPlaylist();
                if (currentList != null) {
                    playlist = currentList;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    adoptPlaylist(playlist);
                    refreshList();
                    // The loaded list is saved again and the controls synced. The expanded branch
                    // does neither, because its save was requested in reloadPlaylist.
                    savePlaylist();
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackState();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() ==
                            AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev542436.app514676.Radio252440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                reloadPlaylist();
            }
            else if ("com.mivorio.dev542436.app514676.Radio252440.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean handToService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist currentList = Radio252440_PlaylistManager.getCurrentPlaylist();
                if (currentList != null) {
                    playlist = currentList;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    adoptPlaylist(playlist);
                    refreshList();
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.mivorio.dev542436.app514676.Radio252440.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("com.mivorio.dev542436.app514676.Radio252440.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf needs the exact enum name. Only ERROR_EXPANDING has an effect,
                    // closing the refresh action.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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
     * Reacts to the service's local broadcasts only while the service holds this playlist, so
     * another screen's playback leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title with pause visible and zero progress. Playing
                // syncs the position. Paused blinks the time. Stopped resets progress and blanks
                // any real title. The rows are then redrawn for every state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        syncPlaybackState();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseVisibility(false);
                        startBlinking();
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseVisibility(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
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
                // The seek bar moves only when it was found. The time text follows the position
                // either way.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }
                else {
                    int pos = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. Text arriving while the service is
                // stopped and a real title is shown becomes blank instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTitleText(text);
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTitleText(errorText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else
                if ("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action)) {
                }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Evaluates to "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Only the ringtone, notification and alarm types have names. Any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * Stores the first fully visible row, using 0 when there is none, along with the playlist's
     * player state name and current index. These go in the activity-private preferences that
     * restoreScrollPosition reads.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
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

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is saving or expanding, cancels the cache
     * pass, and unbinds while clearing both flags so onStart binds again. It then unregisters all
     * three receivers, stops the progress loop, and drops the cached views so the next sync looks
     * them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio252440_PlaylistManager.isSavingOrExpanding(this)) {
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
            serviceStarted = false;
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is stored on every pause, so a later refreshList can scroll back to
        // it.
        saveListPosition();
        retainedInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainedInstance is true only between a configuration-change retain and the next
        // onPause.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // A running info task is cancelled so its callback does not show dialogs on a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        // pendingItem is stored only when a fetch is pending. onCreate treats its presence as a
        // fetch to resume.
        if (pendingItem != null) {
            icicle.putParcelable(GETTING_TRACK_INFO_BUNDLE_KEY, pendingItem);
        }
        icicle.putString(LAST_BAD_7_BUNDLE_KEY, lastBadUrl);
        icicle.putBoolean(SHOWING_TRACK_INFO_BUNDLE_KEY, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing. Otherwise
        // the last stored value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                icicle.putInt(TRACK_INFO_SCROLL_POS_BUNDLE_KEY, trackInfoScrollY);
            }
        }
        icicle.putString(TRACK_INFO_TITLE_BUNDLE_KEY, trackInfoTitle);
        icicle.putString(TRACK_INFO_ALBUM_BUNDLE_KEY, trackInfoAlbum);
        icicle.putString(TRACK_INFO_ARTIST_BUNDLE_KEY, trackInfoArtist);
        icicle.putString(TRACK_INFO_YEAR_BUNDLE_KEY, trackInfoYear);
        icicle.putString(TRACK_INFO_SHOUTCAST_BUNDLE_KEY, trackInfoShoutcast);
        icicle.putString(TRACK_INFO_DESCRIPTION_BUNDLE_KEY, trackInfoDescription);
        icicle.putBoolean(START_PROGRESS_BUNDLE_KEY, progressWhenReady);
        icicle.putBoolean(NEED_REFRESH_ACTION_BUNDLE_KEY, needRefreshAction);
        icicle.putBoolean(PLAYLIST_IS_EXPANDABLE_BUNDLE_KEY, playlistExpandable);
        icicle.putString(STATUS_TEXT_BUNDLE_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When returning to an expandable list, an EXPANDED status means an expansion finished
        // while stopped and is run again. A SAVED status reloads the file with the 24-hour maximum
        // age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio252440_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds with the START action unless a bind is done or pending, then registers the audio,
     * ringtone and playlist receivers for local broadcasts, each only if it is absent. Last comes
     * a sync for an already-connected service.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter localFilter = new IntentFilter(
                    "com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
            localFilter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            localFilter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
            localFilter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
            localFilter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, localFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter localFilter = new IntentFilter(
                    "com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            localFilter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, localFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter localFilter = new IntentFilter(
                    "com.mivorio.dev542436.app514676.Radio252440.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localFilter.addAction("com.mivorio.dev542436.app514676.Radio252440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localFilter.addAction("com.mivorio.dev542436.app514676.Radio252440.PlaylistManager.broadcast.PLAYLIST_SAVED");
            localFilter.addAction("com.mivorio.dev542436.app514676.Radio252440.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localFilter.addAction("com.mivorio.dev542436.app514676.Radio252440.PlaylistManager.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, localFilter);
            }
        }
        syncPlaybackState();
    }

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Each tick flips the time text between visible and invisible while it exists.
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
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so posted runnables run on that thread, normally
     * the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * -1 means no autoplay row was requested.
     */
    private int displayRotation = -1, autoPlayTrack = -1;

    /**
     * Sets the playlist's current index before asking the adapter for the row, and an unknown row
     * does nothing. trackTitleView is reset so syncPlaybackState sets the new title. Without a
     * binding, the play intent is also used to bind, and the connection callback syncs.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            }
            else {
                syncPlaybackState();
            }
        }
    }

    /**
     * Updates the seek bar and time text every 1000 ms while the service plays, and stops
     * rescheduling once it does not. A position of -1 shows "0:00". Without a seek bar it posts on
     * the time text view instead.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int duration = audioService.getPosition();
                    if (duration != -1) {
                        seekBar.setProgress(duration);
                        setTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        seekBar.setProgress(duration);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                    return;
                }
                int duration = audioService.getPosition();
                if (duration != -1) {
                    setTimeText(TimeFormatter.format(duration));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Keys for the instance state saved in onSaveInstanceState and read in onCreate.
     */
    private static final String SHOWING_TRACK_INFO_BUNDLE_KEY       = "ShowingTrackInfo";
    private static final String STATUS_TEXT_BUNDLE_KEY              = "StatusText";
    private static final String GETTING_TRACK_INFO_BUNDLE_KEY       = "GettingTrackInfo";
    private static final String TRACK_INFO_SHOUTCAST_BUNDLE_KEY     = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_BUNDLE_KEY   = "TrackInfoDescription";
    private static final String TRACK_INFO_TITLE_BUNDLE_KEY         = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_BUNDLE_KEY         = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_BUNDLE_KEY        = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_BUNDLE_KEY          = "TrackInfoYear";
    private static final String TRACK_INFO_SCROLL_POS_BUNDLE_KEY    = "TrackInfoScrollY";
    private static final String NEED_REFRESH_ACTION_BUNDLE_KEY      = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_BUNDLE_KEY   = "PlaylistIsExpandable";
    private static final String START_PROGRESS_BUNDLE_KEY           = "StartProgressWhenActionReady";
    private static final String LAST_BAD_7_BUNDLE_KEY               = "LastBad7Html";

    /**
     * Routes StreamInfoTask2 results for one item back to the activity, either as a stats dialog
     * or as an error toast.
     */
    static final class StreamInfoCallback implements StreamInfoTask2.DownloadListener2 {
        final Radio252440 radio;
        final AudioItem item;

        StreamInfoCallback(Radio252440 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onStreamStats(StreamStats infoHolder) {
            radio.showTrackInfo(item, infoHolder);
        }

        @Override
        public final void onError(final String badUrl, final int errCode) {
            // Remember the failing URL for these error codes
            if (errCode == StreamInfoTask2.ERROR_PARSE ||
                errCode == StreamInfoTask2.ERROR_IO) {
                radio.lastBadUrl = badUrl;
            }
            radio.pendingTask = null;
            radio.pendingItem = null;
            // The runnable is run directly, not posted, and it closes the progress dialog and
            // shows the failure toast.
            new ClearTrackInfoRunnable(radio).run();
        }
    }

    /** Shows the file tags of one AudioItem; a null TrackInfo shows its title and description. */
    static final class MetadataInfoCallback implements TrackInfoListener {
        final Radio252440 radio;
        final AudioItem item;

        MetadataInfoCallback(Radio252440 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            radio.pendingTask = null;
            radio.pendingItem = null;
            // The progress dialog is removed before the fields are set and dialog 2 is shown.
            radio.removeDialog(3);
            radio.trackInfoTitle = item.title;
            if (trackInfo != null) {
                radio.trackInfoArtist = trackInfo.artist;
                radio.trackInfoAlbum = trackInfo.album;
                radio.trackInfoYear = trackInfo.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }
    }

    /** Shows the title and description of an asset whose file could not be opened. */
    static final class AssetErrorRunnable implements Runnable {
        final Radio252440 radio;
        final AudioItem item;

        AssetErrorRunnable(Radio252440 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run() {
            // Also removes the progress dialog first. The fields are then set, with only the title
            // and description filled, before showing dialog 2.
            radio.removeDialog(3);
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }
    }

    /** Closes the progress dialog and tells the user no track info could be had. */
    static final class ClearTrackInfoRunnable implements Runnable {
        final Radio252440 radio;

        ClearTrackInfoRunnable(Radio252440 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
