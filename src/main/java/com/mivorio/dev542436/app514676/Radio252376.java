/*
 * Runs a radio station list screen: it shows the playlist in a RecyclerView, drives an
 * AudioService it binds to for play, pause, stop and track moves, and mirrors that service's state
 * through local broadcasts. The playlist is either built here from resource arrays or, when
 * expandable, comes from a Radio252376_PlaylistManager service that loads, expands and saves it.
 * The manager hands each result back through a class-level current playlist plus a broadcast. Each
 * new playlist is reconciled with the one inside the audio service before the adapter is
 * refreshed. onStart binds the service and registers three receivers, and onStop saves, unbinds
 * and unregisters, so service-driven updates happen only between those two calls. Row context
 * menus lead to track info dialogs, cache actions, sharing, and a ringtone flow that chains the
 * write-settings screen, a storage permission request and SetRingtoneService, carrying the request
 * across those steps in the pending permission fields.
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

/**
 * Handles its own control buttons through onClick and receives row taps and row context-menu
 * creation from PlaylistAdapter, which refreshAdapter builds with this activity passed as both
 * listeners.
 */
public class Radio252376 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by every instance of the activity; isParentReachable asks it about reachability,
     * passing the fixed key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private static boolean enabled = true;

    /**
     * Context-menu group ids. Each menu entry uses one of these as its group id and the row
     * position as its item id, so onContextItemSelected picks the action from getGroupId and the
     * row from getItemId.
     */
    private static final int CONTEXT_MENU_CHANGE_RINGTONE = 1;
    private static final int CONTEXT_MENU_CHANGE_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_CHANGE_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_PLAY_FROM_CACHE = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_REMOVE_FROM_CACHE = 13;
    private static final int CONTEXT_MENU_PLAY_LOCAL = 14;
    private static final int CONTEXT_MENU_PLAY_STREAM = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_STOP_DOWNLOADING = 18;
    private static final int CONTEXT_MENU_DELETE_FILE = 19;

    // ringtone types understood by SetRingtoneService
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    // player type passed to the audio service
    private static final int PLAYER_TYPE = 3;

    /**
     * Maximum playlist age sent with the manager's LOAD action on a normal start and from
     * onRestart; 86,400,000 ms is 24 hours. onCreate sends 0 instead while the track info dialog
     * is open or being resumed.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    /**
     * Fills the long-press menu for one row. A null playlist or an index outside it leaves the
     * menu empty with no header, and a null item gets the generic title with no track info entry.
     * The ringtone entry also needs a device with telephony, so on a device reporting
     * PHONE_TYPE_NONE it is left out even when ringtoneAllowed is true.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhoneDevice()) {
                menu.add(CONTEXT_MENU_CHANGE_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_CHANGE_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_CHANGE_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_MENU_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Named private preferences that hold PLAYLIST_MODE and REPEAT_MODE. Scroll position and
     * player state go to getPreferences instead, which is a separate per-activity file.
     */
    private SharedPreferences getPrefs() {
        return (getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", Context.MODE_PRIVATE));
    }

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Gates for the ringtone, notification, alarm and share context entries. Each flag is checked
     * when the menu is built and again when the entry is chosen. Share starts enabled; the other
     * three start disabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * The request waiting on a permission or settings result: the REQUEST_FOR_* type and the row
     * position. -1 in either means nothing is pending. Every accept, deny, cancel and completion
     * path puts both back to -1, and onActivityResult resumes only when both are set.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Request code for the system write-settings screen. The REQUEST_FOR_* values double as
     * runtime permission request codes and as selectors mapped to the RINGTONE_TYPE_* values,
     * which differ: REQUEST_FOR_ALARM is 3 while RINGTONE_TYPE_ALARM is 4.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final int REQUEST_FOR_RINGTONE = 1;
    private static final int REQUEST_FOR_NOTIFICATION = 2;
    private static final int REQUEST_FOR_ALARM = 3;

    /**
     * All receivers are registered through this local manager, so they get only broadcasts sent
     * inside this app's process by the audio, ringtone and playlist services.
     */
    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252376_activity_title);

        // Swaps the radio control layout into the stub. With NO_ID the inflated root keeps the id
        // its own layout gives it instead of taking one from the stub. A null stub leaves the
        // controls as they already are.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are found lazily, and the activity registers as their click listener, so onClick
        // dispatches on the view id. A layout without one of these buttons simply skips that
        // listener.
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

        // The RecyclerView is required here, because playTrack and the receivers later read its
        // adapter without checking the view. layoutManager is kept in a field because
        // saveScrollPosition and restoreScrollPosition work through it.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the accent color as not yet computed, so it is fetched once per activity
        // instance.
        if (defaultAccentColor == -1) {
            defaultAccentColor = AppInfo.getAccentColor(this);
        }

        // Set when the track info dialog was showing, or a track info lookup (pendingItem) was
        // still running, when state was saved. Either case makes the playlist load below pass a
        // max age of 0.
        boolean continueTrackInfo = false;

        // Restores what onSaveInstanceState wrote under the same keys, so a key renamed there must
        // be renamed here too.
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            continueTrackInfo = showingTrackInfo;
            lastFailedUrl =
                    savedInstanceState.getString("LastBad7Html");
            pendingItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                continueTrackInfo = true;
            }
            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            // statusText is pushed back to the title view, so the last now-playing or error text
            // survives recreation before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A new instance starts with no pending auto-play of row 0; handleAutoPlay and
        // onServiceConnected read this flag.
        autoPlayPending = false;

        Intent intent = getIntent();
        // The requested track is read only on a fresh launch. A recreated instance sees the same
        // intent, so it does not request that track again. -1 means no track was requested.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // If the playlist manager is idle, an expandable playlist is requested from it
        // asynchronously and arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. A
        // plain playlist is built here at once from the resource arrays. If the manager is busy,
        // no new request is made, and the result comes through the receiver registered in onStart.
        if (!Radio252376_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio252376_track_types, R.array.Radio252376_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 0 replaces the 24-hour limit when track info is open or pending, for example
                // after a rotation during a lookup.
                long maxAgeMillis = (showingTrackInfo || continueTrackInfo)
                        ? 0L : PLAYLIST_MAX_AGE_MILLIS;

                loadPlaylist(maxAgeMillis);
            } else {
                // Built with the same name, load mode, repeat mode and owner class as the template
                // in expandPlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio252376/radio_playlist_36";
                Playlist.PlaylistExpander expanded = expander.fromResources(this,
                        R.array.Radio252376_track_files,
                        R.array.Radio252376_track_titles,
                        R.array.Radio252376_track_descriptions,
                        R.array.Radio252376_track_types);
                expanded.loadMode = Playlist.LoadMode.AUTOMATIC;
                // In a new instance, playlist and audioService are both still null here because
                // binding starts in onStart, so getPlaylistMode falls back to SEQUENTIAL.
                expanded.shuffleMode = getPlaylistMode();
                expanded.repeatMode = Playlist.RepeatMode.OFF;
                expanded.ownerClassName = getClass().getName();
                playlist = expanded.build();
                // refreshAdapter also restores the saved scroll position and runs handleAutoPlay,
                // which does nothing until the audio service has connected.
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start the flags are recomputed from the resource arrays; after
                // recreation the restored values are kept.
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio252376_track_types, R.array.Radio252376_track_files);
            }

            // The options menu does not exist yet, so startRefreshProgress only sets
            // progressWhenReady, and onCreateOptionsMenu starts the spinner once the refresh item
            // exists.
            if (Radio252376_PlaylistManager.isExpanding(this)) {
                // force progress
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the color from the toolbar theme; onToolbarSwatchReady
        // calls it again with the swatch's text color.
        applyToolbarTheme(-1);
    }

    /**
     * Builds the options menu from the saved flags. The share item is pinned to the action bar
     * when shareOnActionBar is set, and removed otherwise. The refresh item is kept so
     * start/stopRefreshProgress can expand and collapse its action view. If progress was requested
     * before the menu existed, it starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareOnActionBar) {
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

        // needRefresh follows playlistExpandable from onCreate. Without it the refresh item is
        // removed and refreshMenuItem stays null, so stopRefreshProgress does nothing and
        // startRefreshProgress only sets progressWhenReady.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    /**
     * Returns true for handled items. Anything left unconsumed goes on to the superclass; this
     * includes the two shuffle entries, which change the mode but leave consumed false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            // This entry shows the no-current-track message in every case.
            case R.id.goto_current_track:
                Toast.makeText(Radio252376.this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                consumed = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so restoreScrollPosition, run from
                // refreshAdapter after the PLAYLIST_EXPANDED broadcast, returns the list to the
                // same row.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                Radio252376.this.getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.share: {
                // When the audio service has a current track, the share text comes from it. Its
                // now-playing text is wrapped in listening_to unless empty or the no_track
                // placeholder, and a remote item adds a space and its URI. For example, text
                // "Song" and remote URI U give listening_to("Song") + " " + U. Without a service
                // track, the playlist's current item is described instead.
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem current = playlist.getCurrentItem();
                    shareText = describeNowPlaying(current);
                }
                // Reached when neither source produced text, for example a local service track
                // with no usable now-playing text; the app name then fills listening_to.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultAccentColor));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(share);

                consumed = true;
                break;
            }
            // The chosen mode goes to both the local and the service playlist and is saved in
            // preferences. No toast is shown because the message is null.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat changes need a playlist here. Without one the item is not consumed and falls
            // through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            // Stop is delivered as a startService intent carrying the service's own stop action.
            // The item counts as consumed even when no service is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
        }

        return (consumed || super.onOptionsItemSelected(item));
    }

    /**
     * Evaluates to "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Radio252376_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Radio");
    }

    /**
     * Parent activity class names come from a shared resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    @Override
    protected boolean isParentReachable() {
        return (parentChecker.isReachable(this, "material"));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Plays a track once both the playlist and the service exist; refreshAdapter calls this each
     * time it runs. An explicit autoPlayTrack wins over autoPlayPending, which means row 0.
     * Playback starts only if the service is stopped, or paused on a different playlist, so a
     * paused track of this same playlist is left alone. onServiceConnected handles the same flags
     * without these state checks.
     */
    private void handleAutoPlay() {
        if (playlist != null && audioService != null) {
            boolean alreadyPlaying = false;
            if (autoPlayTrack >= 0) {
                // user selected a track
                alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: a service paused on this playlist gives alreadyPlaying true and
                // ok_to_go false. A service paused on another playlist gives ok_to_go true.
                boolean ok_to_go = audioService.isStopped();
                if (!ok_to_go) {
                    // currently paused?
                    ok_to_go = audioService.isPaused() && !alreadyPlaying;
                }
                if (ok_to_go) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when ok_to_go was false, so a later refresh does not retry the
                // request.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                // no track requested, so start playing track 0 (if audioService is stopped)
                alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean ok_to_go = audioService.isStopped();
                if (!ok_to_go) {
                    // currently paused?
                    ok_to_go = audioService.isPaused() && !alreadyPlaying;
                }
                if (ok_to_go) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Creates the adapter on first use, with this activity as context, row-click listener and
     * context-menu listener; after that it only swaps the playlist into it. Nothing happens before
     * onCreate has set recyclerView.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252376);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Every refresh scrolls to the saved row and then retries auto-play, since either the
        // playlist or the service may be the last to arrive.
        restoreScrollPosition();

        handleAutoPlay();
    }

    /**
     * False for null, or for the URL of the last failed stream lookup. onPrepareDialog uses this
     * to show empty stream stats at once instead of querying that stream again. Example: after a
     * parse error on U, isNewUrl(U) stays false until a different URL fails.
     */
    private boolean isNewUrl(String url) {
        if (url == null || url.equals(lastFailedUrl)) {
            return false;
        }
        return true;
    }

    /**
     * Before Android 6.0 there is no per-app write-settings grant, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        // check for WRITE_SETTINGS for Android 6.0+ set ringtone
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Without a TelephonyManager the device is treated as a phone. Otherwise a device reporting
     * PHONE_TYPE_NONE, such as a Wi-Fi only tablet, returns false. That hides the ringtone entry
     * and makes setRingtone reject RINGTONE_TYPE_RINGTONE.
     */
    private boolean isPhoneDevice() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    /**
     * Only the fully mounted state counts; read-only or missing external storage gives false.
     */
    private static boolean isStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * First step of the sound flow when write-settings access is missing. The request is saved in
     * the pending fields before the dialog, because the answer comes back later through
     * onActivityResult. OK opens the system write-settings screen for this app's package. Cancel,
     * or cancelling the dialog, clears the pending request.
     */
    private void requestWriteSettingsForRingtone(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // positive button was clicked
                                Intent writeSettingsIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                                startActivityForResult(writeSettingsIntent, REQUEST_WRITE_SETTINGS);
                                break;
                            // Cancel falls through to default, so both clear the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                // negative button was clicked
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Second step: makes sure WRITE_EXTERNAL_STORAGE is granted, then sets the sound. If the
     * permission is missing, the request code sent is the REQUEST_FOR_* type itself, so
     * onRequestPermissionsResult knows which sound to set and reads the row from
     * pendingPermissionTrack. If it is already granted, the sound is set at once and the pending
     * request cleared.
     */
    private void requestStorageForRingtone(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // positive button was clicked
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // negative button was clicked
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        // Returning here skips the permission request that follows
                                        // the switch.
                                        return;
                                }
                                // positive button
                                ActivityCompat.requestPermissions(Radio252376.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // permission granted
            switch (type) {
                // Maps request types to the service's ringtone types, for example
                // REQUEST_FOR_ALARM (3) to RINGTONE_TYPE_ALARM (4). An unknown type sets nothing.
                case REQUEST_FOR_RINGTONE:
                    setRingtone(track, RINGTONE_TYPE_RINGTONE);
                    break;
                case REQUEST_FOR_NOTIFICATION:
                    setRingtone(track, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case REQUEST_FOR_ALARM:
                    setRingtone(track, RINGTONE_TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * One click listener serves both buttons, so callers switch on the button id. The cancel
     * listener covers a dialog cancelled without pressing either button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Only the write-settings request is handled here. The result code is ignored and the grant is
     * checked again directly. If access was granted and a request is still pending, the flow moves
     * on to the storage permission step; otherwise the pending request is dropped. Every result is
     * then passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestStorageForRingtone(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the REQUEST_FOR_* types sent by requestStorageForRingtone. An empty
     * grantResults array means the request was interrupted, and nothing is set. The row comes from
     * pendingPermissionTrack, and the pending fields are cleared for every request code, including
     * ones forwarded to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_FOR_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RINGTONE_TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_FOR_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_FOR_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RINGTONE_TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Checks in order: external storage mounted, a playlist, then a valid row with an item. It
     * then rejects live streams, and a phone ringtone on a device without telephony. Only when all
     * pass is SetRingtoneService started with the item, the playlist folder and the type. Each
     * failure shows a toast. The type must be a RINGTONE_TYPE_* value, since getRingtoneTypeName
     * throws for others.
     */
    private void setRingtone(int track, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if ( !isPhoneDevice() && type == RINGTONE_TYPE_RINGTONE ) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Radio252376.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Negative positions, such as -1, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets themeColor and toolbarAccentColor and tints the player controls. -1 means derive the
     * color from the toolbar theme's text color; if the theme attribute is missing, themeColor
     * keeps its current value. Because -1 is also opaque white as an ARGB int, a white color
     * passed in takes the derive branch too.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                themeColor = toolbarColor;
            }
        } else {
            themeColor = color;
        }

        // The accent stays themeColor unless a toolbar theme exists; in that case ThemeUtils is
        // asked for the theme's accent, with themeColor passed along.
        toolbarAccentColor = themeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarAccentColor = (ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor));
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            // SRC_IN keeps each icon's shape and replaces its pixels with themeColor.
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
     * -1 means no swatch, so the controls keep their background. The text color is applied either
     * way through applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            controlsBgColor = swatchColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBgColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    //
    // PlaylistManager services
    //

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager service to read PLAYLIST_FILENAME with the given max age. The answer
        // comes back as PLAYLIST_LOADED, handled by taking the manager's current playlist, or as
        // PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
        Intent load = new Intent("com.mivorio.dev542436.app514676.Radio252376.PlaylistManager.action.LOAD", null, this,
                Radio252376_PlaylistManager.class);
        load.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        load.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(load);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. The arrays go by
     * resource id, and the service is told to save afterwards. The refresh spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives. The intent uses the application
     * context.
     */
    private void expandPlaylist() {
        Intent expand = new Intent("com.mivorio.dev542436.app514676.Radio252376.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio252376_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio252376/radio_playlist_36";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The template is registered with the manager class before the intent is sent, so the
        // service finds it when it handles EXPAND; savePlaylist uses the same hand-off.
        Radio252376_PlaylistManager.setCurrentPlaylist(expander.build());
        expand.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio252376_track_files);
        expand.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio252376_track_titles);
        expand.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio252376_track_descriptions);
        expand.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio252376_track_types);
        expand.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expand.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);

        startRefreshProgress();
    }

    private void savePlaylist() {
        // The live playlist becomes the manager's current playlist, and the SAVE intent names only
        // the file.
        Intent save = new Intent("com.mivorio.dev542436.app514676.Radio252376.PlaylistManager.action.SAVE", null,
                this, Radio252376_PlaylistManager.class);
        save.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio252376_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(save);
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

    /**
     * Builds "title (album, year, artist)" with only the non-empty parts. For example, title
     * "Song", album "A" and year "1999" give "Song (A, 1999)"; a remote item then gets " " plus
     * its URI. With no title the URI is used alone. The result is always wrapped in the
     * listening_to string.
     */
    private String describeNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String year = item.year;
                String artist = item.artist;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                // Example with the album missing: year "1999" and artist "X" give "Song (1999,
                // X)". With none of the three, the title stays bare.
                if (hasAlbum || hasYear || hasArtist) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                    } else if (hasYear) {
                        details += year;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                    } else if (hasArtist) {
                        details += artist;
                    }
                    title = details + ")";
                }

                if (item.isRemote()) {
                    nowPlaying = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    nowPlaying = title;
                }
            } else {
                // With neither title nor URI, nowPlaying stays empty, and listening_to is
                // formatted with an empty string.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return (getString(R.string.listening_to, nowPlaying));
    }

    /**
     * Makes trackIndex current in the playlist, then plays it through the service. The item is
     * read from the adapter, not the playlist, so nothing plays if there is no adapter or it
     * returns null for that index. Without a connected service, only the current index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Clearing the cached title view makes the next updateFromService find it again
                // and write the now-playing text, since it writes the title only while this field
                // is null.
                trackTitleView = null;
                // When not yet bound, it binds with the same intent, and onServiceConnected
                // refreshes the controls. When already bound, the controls are refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateFromService();
                }
            }
        }
    }

    //
    // PlaylistManager service message processing
    //

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Receives the manager's results. LOADED and EXPANDED both swap in the manager's current
         * playlist while keeping the old playlist's repeat and shuffle modes. They reconcile it
         * with the service's playlist and refresh the list. LOADED also saves it back and may
         * resume blinking. NOT_LOADED falls back to expanding from resources.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev542436.app514676.Radio252376.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist, or
                // one matching the old local playlist. Example: if the service plays another
                // screen's playlist, continuePlaying is false and that playlist stays in the
                // service.
                boolean continuePlaying = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                // A missing repeat mode counts as OFF, and shuffle comes from getPlaylistMode, so
                // the user's modes carry over to the new playlist object.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist currentPlaylist = Radio252376_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    // Sends the reloaded playlist, now carrying the reapplied modes, back through
                    // the manager's SAVE action.
                    savePlaylist();

                    if (continuePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }

                    // Refreshes title, time and buttons; a service paused on this playlist gets
                    // the blinking time display back.
                    updateFromService();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()
                                && audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.mivorio.dev542436.app514676.Radio252376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev542436.app514676.Radio252376.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as PLAYLIST_LOADED, without saving, since the EXPAND request already
                // asked the manager to save, and without the UI refresh. The spinner stops even
                // when the manager has no current playlist.
                boolean continuePlaying = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist currentPlaylist = Radio252376_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (continuePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                }

                stopRefreshProgress();
            } else if ("com.mivorio.dev542436.app514676.Radio252376.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev542436.app514676.Radio252376.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name and is turned back with valueOf, which throws
                // for a name PlaylistStatus does not define. Only ERROR_EXPANDING needs action: it
                // stops the spinner started by expandPlaylist.
                String statusName = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands newPlaylist to the service, first carrying over which track the service is on. If the
     * service's playlist equals the field playlist, no index changes. If it holds an unrelated
     * playlist, the method returns and the service keeps it. Otherwise the index comes from the
     * service's playlist when its item matches the service's current item. Failing that,
     * newPlaylist is searched for that item, first by item then by URI. The service's player state
     * is copied across before the hand-off.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playlistInService = audioService.getPlaylist();
            if (playlistInService != null) {
                Playlist.prepare();
                //------------------------------------------------------------------------------------------
                // follow the playing song rules:
                // 1. if current playlists are identical, no change to currentTrack
                // 2. if currentTrack is set and matches the playing song, no change to currentTrack
                // 3. if we find the playing song, set currentTrack
                // 4. if the playing song is not in playlist, no change to currentTrack
                // a different playlist in the service is left untouched
                //------------------------------------------------------------------------------------------
                if (!playlistInService.equals(playlist)) {
                    if (!playlistInService.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service's playlist has index -1 while the service plays an item
                    // with URI U, and newPlaylist holds U at row 4. indexOf or indexOfUri gives 4,
                    // which becomes newPlaylist's current index. If U is absent, -1 fails
                    // isValidIndex and the index is left as it was.
                    int currentIndex = playlistInService.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(playlistInService.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // saveScrollPosition stores playerState from the local playlist, so it is copied
                // from the service here.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    //
    // Media Player services
    //

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Applies the audio service's broadcasts to the controls. Every broadcast, errors and
            // text changes included, is dropped unless the service is playing this screen's
            // playlist, so another screen's playback does not change these views.
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            // The state extra is an enum name, and valueOf throws for a null or unknown name. Each
            // state sets the title, progress, play/pause buttons and blinking to match, and the
            // list is redrawn afterwards.
            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);

                switch (newState) {
                    // Preparing a new track resets the seek bar and time to zero and already shows
                    // the pause button.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopping clears the title unless it already shows the no_track placeholder,
                    // which is kept.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Playing: {
                        updateFromService();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows the play button and blinks the time display; stopBlinking in
                    // the other states makes it visible again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates set the time text, and also the seek bar when one has been
                // found. The extra defaults to 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track placeholder. A non-empty text received while
                // stopped blanks the title instead, unless the title is currently the placeholder.
                // Example: stopped, title "Song", new text "Other" leaves the title empty.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a null message changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * The gate for most UI updates: true only when both the service and a local playlist exist and
     * isSamePlaylist matches the service's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Copies the service's state into the controls when it plays this playlist. The title is
     * written only when no title view is cached, and a position of -1 shows 0:00. While playing,
     * the progress updater is rescheduled one second later; removing any pending run first keeps a
     * single update chain on this view.
     */
    private void updateFromService() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                String timeString = (seekPosition == -1)
                        ? "0:00" : TimeFormatter.format(seekPosition);
                setTimeText(timeString);
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * When both buttons exist, exactly one is shown: pause only when playing is true and the
     * service holds this playlist. Example: another screen's playlist playing still shows play
     * here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean actuallyPlaying = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(actuallyPlaying ?
                    View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(actuallyPlaying ?
                    View.VISIBLE : View.GONE);
        }
    }

    /**
     * statusText is kept even when the view is missing, so onSaveInstanceState can save it and
     * onCreate can restore it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = ((TextView) findViewById(R.id.track_title));
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = ((TextView) findViewById(R.id.time_current));
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * The seek bar is found here when not cached; onStop clears the cached reference, so it is
     * looked up again after a restart.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Blinking may have left the time view INVISIBLE, so it is made visible again after stopping.
     * Without a time view nothing is stopped.
     */
    private void stopBlinking() {
        if (blinkTask != null && timeCurrentView != null) {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the three RINGTONE_TYPE_* values have names. Any other value throws
     * IllegalArgumentException, so callers must pass one of those constants.
     */
    private String getRingtoneTypeName(int type) {
        int res;
        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return (getString(res));
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request so onCreateOptionsMenu starts it; the flag is also saved in the instance state.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            // the menu item is not ready yet, start progress when it is
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if the menu exists, and drops any request still waiting for the menu
     * in every case.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Shuffle mode comes from the local playlist first, then the service, then SEQUENTIAL. A local
     * playlist with a null mode returns null. The shuffle button treats null as not SEQUENTIAL, so
     * its next tap selects SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return (result);
    }

    /**
     * Writes the mode to the local playlist and to the service's playlist, which may be the same
     * object after onServiceConnected. It then saves the mode's name under PLAYLIST_MODE; commit
     * writes synchronously. A null or empty message skips the toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat mode goes to the service through its setter, to the local playlist directly, and to
     * REPEAT_MODE in preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // reuses a single toast so quick repeated taps replace the message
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
     * Stores the first fully visible row, saving -1 as 0 when no row is fully visible (for example
     * an empty list). It also stores the playlist's player state and current index. Called from
     * onPause and before a refresh; restoreScrollPosition reads listIndex back.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int screenIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (screenIndex == -1) {
                screenIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", screenIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, or to row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Track info dialog state, written to the bundle in onSaveInstanceState and restored in
     * onCreate, so an open dialog can be filled again after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Last text written to the title view, kept for saving and for the Stopped and
     * NOW_PLAYING_TEXT checks.
     */
    private String statusText;
    private View trackInfoView;
    int defaultAccentColor = -1;
    private AudioService audioService;
    /**
     * serviceBound is true while the connection is live. serviceBinding marks a bind already
     * requested, so onStart and playTrack do not bind again while the first is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader cacheServiceHolder;
    private CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private boolean shareOnActionBar = true;
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner start was asked for before the refresh menu item existed.
     */
    private boolean progressWhenReady;

    private int lastRotation = -1;

    /**
     * Row to play once playlist and service are both ready; -1 means none. autoPlayPending asks
     * for row 0 instead.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * Starting tint used until applyToolbarTheme derives one from the theme.
     */
    private int themeColor = -536870913;
    private int toolbarAccentColor = -536870913;
    private int controlsBgColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private Playlist playlist;
    private boolean playlistExpandable;
    private boolean needRefresh;
    /**
     * Refreshed from preferences in onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Created on the thread that builds the activity, the main thread, so posted track info work
     * runs on the UI thread whichever thread a lookup calls back from.
     */
    private final Handler handler = new Handler();

    /**
     * Connection to AudioService. On connect it refreshes the controls, resumes blinking if paused
     * on this playlist, and reconciles playlists. An empty service gets the local playlist; a
     * matching one replaces the local object so both sides share it; a different one is left
     * playing. Pending auto-play then runs without handleAutoPlay's stopped or paused checks.
     * Disconnect only clears serviceBound and keeps the last service reference.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateFromService();

            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist playlistInService = audioService.getPlaylist();
                if (playlistInService == null || playlistInService.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(playlistInService)) {
                    playlist = playlistInService;
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlistInService);
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. Once connected, it loads the shared cache file and then
     * switches to this playlist's cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.preload(CACHE_FILENAME);
            audioCacheService.switchTo(CACHE_PLAYLIST_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheServiceHolder = null;
        }
    };

    /**
     * True only with a connected cache service and a non-empty name whose cache path exists on
     * disk.
     */
    private boolean hasCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Reconciles cache entries with files on disk and with playback, off the UI thread. activity
     * must be set before execute, since there is no constructor. With the audio service bound it
     * also starts queued auto-downloads and corrects playing states; without it, only the
     * downloaded marks are checked. It returns whether anything changed. onStop cancels it, which
     * also ends the loops early.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        Radio252376 activity;

        @Override
        protected Boolean doInBackground(Object... args) {
            boolean doUpdateList = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean doDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, playingThisPlaylist alone decides
                    // both later playback checks, so the empty item only gives isSameAs something
                    // to compare.
                    AudioItem currentItem = playingThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // An entry marked downloaded whose file is gone loses that
                                    // mark. When caching is disabled (cacheEnabled false), every
                                    // downloaded mark is cleared.
                                    boolean hasLocalContent = (cacheEnabled &&
                                            activity.hasCachedFile(cacheItem.fileName));
                                    if (!hasLocalContent) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        doUpdateList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An entry in DOWNLOADED state without the downloaded mark
                                    // gets the mark when its file exists, or is reset to NONE when
                                    // it does not; the list is redrawn in both cases.
                                    boolean hasLocalContent = (cacheEnabled &&
                                            activity.hasCachedFile(cacheItem.fileName));
                                    if (hasLocalContent) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    doUpdateList = true;
                                }
                                // QUEUED entries start downloading only when auto-download is on
                                // and the item is downloadable and not a live stream. An entry
                                // still marked PLAYING or STREAMING that the service is not
                                // playing is reset to STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (doDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playingThisPlaylist || !isCurrentItem)) {
                                    // It's not currently playing, so fix it
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    doUpdateList = true;
                                }
                            }
                            // See if it is playing and handle correctly
                            if (playingThisPlaylist && isCurrentItem) {
                                // The service's current item of this playlist gets STREAMING or
                                // PLAYING while playing, and PAUSED while paused, whether or not
                                // it had a cache entry.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    doUpdateList = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    doUpdateList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the downloaded marks are reconciled.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean hasLocalContent = (cacheEnabled &&
                                            activity.hasCachedFile(cacheItem.fileName));
                                    if (!hasLocalContent) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        doUpdateList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasLocalContent = (cacheEnabled &&
                                            activity.hasCachedFile(cacheItem.fileName));
                                    if (hasLocalContent) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    doUpdateList = true;
                                }
                            }
                        }
                    }
                }
            }
            return (doUpdateList);
        }

        @Override
        protected void onCancelled() {

        }

        /**
         * A cancelled task leaves the list alone; otherwise any change redraws every row.
         */
        @Override
        protected void onPostExecute(Boolean updateNeeded) {
            if (isCancelled()) {
                return;
            }
            if (updateNeeded) {
                // suggest to refresh the list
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
     * Each tick flips the time view's visibility; blinkVisible starts false, so the first tick
     * hides it.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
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
     * Binds the audio service unless a bind is live or pending, sending the START action with the
     * player type. It registers the audio, ringtone and playlist receivers. Each receiver is
     * created only while its field is null, and onStop unregisters and nulls them, so each start
     * pairs with one stop. Controls are refreshed at the end in case the service is already
     * connected.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent service = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this,
                    AudioService.class);
            service.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", PLAYER_TYPE);
            bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev542436.app514676.Radio252376.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252376.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252376.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252376.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateFromService();
    }

    /**
     * Kept so onStop can unregister it.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding it, cancels the cache task, stops blinking, unbinds, unregisters the receivers and
     * stops the progress updater. Cached title and seek views are dropped, so after a restart they
     * are found again and the title is rewritten.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio252376_PlaylistManager.isSavingOrExpanding(this)) {
            // Need to save the playlist unless a service is saving/expanding it
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        stopBlinking();

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll position each time the screen leaves the foreground, so
     * restoreScrollPosition can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();

        retainingInstance = false;
    }

    /**
     * Marks that the framework is retaining this instance; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Writes the keys onCreate reads back. The dialog's scroll offset is taken from the live view
     * only while the dialog is showing; otherwise that key is left out and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }

        bundle.putString("LastBad7Html", lastFailedUrl);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(
                        R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * When returning from the background, an expandable playlist is refreshed according to the
     * manager's last status. EXPANDED leads to a fresh expansion, and SAVED to a load with the
     * 24-hour limit; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio252376_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    /**
     * Cancels a running track info lookup and drops the pending item and the service reference
     * before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reloads the content ad into the same container onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private boolean retainingInstance = false;

    /**
     * URL of the last stream whose lookup failed or returned no stats. It is volatile because
     * lookup callbacks write it and isNewUrl reads it.
     */
    volatile String lastFailedUrl;

    /**
     * Item whose track info is being fetched, saved as a parcelable so the lookup can restart
     * after recreation. metadataTask is the running lookup, cancelled from the wait dialog or in
     * onDestroy.
     */
    AudioItem pendingItem;
    TrackInfoTask metadataTask;
    /**
     * Ids for the activity's managed dialogs, handled in onCreateDialog and onPrepareDialog.
     */
    protected static final int TRACK_INFO_DIALOG = 2;
    protected static final int TRACK_INFO_WAIT_DIALOG = 3;

    /**
     * Files used by the playlist manager and cache service: the saved playlist, the shared cache
     * file and this playlist's cache file.
     */
    private static final String PLAYLIST_FILENAME = "Radio252376_playlist.json";
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_PLAYLIST_FILENAME = "Radio252376_cache.dat";

    /**
     * Finishes a lookup by clearing the task and the pending item. On the handler's thread it then
     * removes the wait dialog, fills the fields, resets the scroll and shows the info dialog,
     * whose views onPrepareDialog fills. Posting moves this UI work onto the handler's thread
     * whichever thread the callback came from.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_WAIT_DIALOG);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Copies lookup results into the trackInfo fields. Real stream stats add the song title after
     * a blank line (title "Station" and song "Tune" give "Station", two line breaks, "Tune"). They
     * also build a status, listeners, peak, max and bitrate block. The empty marker, a null info
     * or another TrackInfo gives the item title and an empty block. Artist, album and year come
     * from info, or are empty when it is null.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo info) {
        StreamStats metadata = info instanceof StreamStats ? (StreamStats) info : null;
        String shoutcast;
        // The empty marker is compared by identity with StreamStats.empty(). Anything else is
        // treated as real server data.
        if (metadata != null && metadata != StreamStats.empty()) {
            String crlf = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + crlf + crlf + metadata.getSongTitle() : item.title;
            // A status of 0 shows offline; any other value shows online.
            shoutcast = getString(metadata.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf
                    + getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners) + crlf
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + crlf
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + crlf
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = info != null ? info.artist : "";
        trackInfoAlbum = info != null ? info.album : "";
        trackInfoYear = info != null ? info.year : "";
        trackInfoDescription = item.description;
    }

    /**
     * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView, so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll; OK and cancel both
     * clear showingTrackInfo. The wait dialog is indeterminate, and cancelling it stops a running
     * lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case TRACK_INFO_WAIT_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Only a running lookup is cancelled, along with its pending item.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_WAIT_DIALOG);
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

    // shows a heading, divider and text only when the value is not empty
    private static void showTrackInfoSection(View heading, View line, TextView text, String value) {
        // Hidden sections keep their old text; only their visibility changes.
        boolean visible = (value != null && value.length() > 0);
        if (heading != null) {
            heading.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (line != null) {
            line.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (text != null) {
            if (visible) {
                text.setText(value);
            }
            text.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Runs each time a managed dialog is about to show, including after recreation. For the info
     * dialog it fills the views from the saved fields. For the wait dialog it starts the lookup
     * for pendingItem, so a lookup interrupted by recreation restarts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty or missing title shows track_has_no_title.
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                showTrackInfoSection(trackInfoView.findViewById(R.id.artist_heading),
                        trackInfoView.findViewById(R.id.artist_line),
                        (TextView) trackInfoView.findViewById(R.id.artist_text), trackInfoArtist);
                showTrackInfoSection(trackInfoView.findViewById(R.id.album_heading),
                        trackInfoView.findViewById(R.id.album_line),
                        (TextView) trackInfoView.findViewById(R.id.album_text), trackInfoAlbum);
                showTrackInfoSection(trackInfoView.findViewById(R.id.year_heading),
                        trackInfoView.findViewById(R.id.year_line),
                        (TextView) trackInfoView.findViewById(R.id.year_text), trackInfoYear);
                showTrackInfoSection(trackInfoView.findViewById(R.id.shoutcast_heading),
                        trackInfoView.findViewById(R.id.shoutcast_line),
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text), trackInfoShoutcast);

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                showTrackInfoSection(descriptionHeading, descriptionLine, descriptionText, trackInfoDescription);
                // The saved scroll offset is posted to the scroll view, so it runs after the view
                // has been laid out.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0 && descriptionText != null) {
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == TRACK_INFO_WAIT_DIALOG) {
            AudioItem item = pendingItem;
            if (item != null) {
                // Live streams use StreamInfoTask2 for server stats, unless this URL failed last
                // time; in that case the empty stats marker is shown straight away.
                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        pendingItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback(this, item);
                        StreamInfoTask2 task = new StreamInfoTask2(callback);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamStats.empty());
                    return;
                }
                pendingItem = item;
                TrackLookupListener listener = new TrackLookupListener(this, item);
                // Assets are opened as a file descriptor relative to the playlist folder. Example:
                // folder "radio" and file "a.mp3" give "radio/a.mp3"; a null or empty folder uses
                // the file name alone.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    metadataTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new ShowTrackInfoTask(this, item));
                        }
                        return;
                    }
                }
                // Any other item is looked up from its URI with StreamInfoTask.
                StreamInfoTask task = new StreamInfoTask(listener);
                metadataTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item there is nothing to look up, so the wait dialog is removed on
            // the next handler turn.
            if (handler != null) {
                handler.post(new TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Receives StreamInfoTask2 results for a live stream. Only I/O and parse errors record the URL
     * as failed. Every error clears the lookup, removes the wait dialog and shows a toast.
     */
    class TrackInfoCallback implements StreamInfoTask2.DownloadListener2 {

        private Radio252376 activity;
        private AudioItem item;

        TrackInfoCallback(Radio252376 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onError(String uri, int code) {
            if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE)
                activity.lastFailedUrl = uri;
            activity.metadataTask = null;
            activity.pendingItem = null;
            activity.removeDialog(TRACK_INFO_WAIT_DIALOG);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onStreamStats(StreamStats metadata) {
            // Null or the empty marker also records the URL as failed. showTrackInfo still runs,
            // and fillTrackInfo then shows the item title with no stats block.
            if (metadata == null || metadata == StreamStats.empty()) {
                // remember the stream so it is not queried again
                activity.lastFailedUrl = item.uri;
            }
            activity.showTrackInfo(item, metadata);
        }
    }

    /**
     * Forwards a non-stream lookup result to showTrackInfo for the item it was created with.
     */
    class TrackLookupListener implements TrackInfoListener {

        private Radio252376 activity;
        private AudioItem item;

        TrackLookupListener(Radio252376 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            activity.showTrackInfo(item, info);
        }
    }

    /**
     * Shows the info dialog with only the item's own fields; used when an asset cannot be opened.
     */
    class ShowTrackInfoTask implements Runnable {

        private Radio252376 activity;
        private AudioItem item;

        ShowTrackInfoTask(Radio252376 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public void run() {
            activity.removeDialog(Radio252376.TRACK_INFO_WAIT_DIALOG);
            activity.fillTrackInfo(item, null);
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(Radio252376.TRACK_INFO_DIALOG);
        }
    }

    /**
     * Removes the wait dialog when there was nothing to look up.
     */
    class TrackInfoErrorTask implements Runnable {

        private Radio252376 activity;

        TrackInfoErrorTask(Radio252376 activity) {
            this.activity = activity;
        }

        public void run() {
            activity.removeDialog(Radio252376.TRACK_INFO_WAIT_DIALOG);
        }
    }

    /**
     * Dispatches the control buttons by view id. Play hands the playlist to the service and asks
     * for the playlist's current index, which may be -1 when no track is current, or 0 without a
     * playlist. Pause and stop send the service's own actions. Prev and next go to the service
     * only while it plays this playlist; otherwise they move the local current index and redraw
     * the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int buttonId = v.getId();
            if (buttonId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", PLAYER_TYPE);
                    startService(intent);
                    getAnalyticsEventName();
                    Radio252376.this.getActivityTitleForAnalytics();
                }
            } else if (buttonId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else if (buttonId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else if (buttonId == R.id.indicator_shuffle) {
                // A toggle: SEQUENTIAL becomes SHUFFLE, and any other mode, null included, becomes
                // SEQUENTIAL. The toast names the new state.
                Playlist.ShuffleMode newMode =
                        ( ( getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ) ?
                                Playlist.ShuffleMode.SHUFFLE :
                                Playlist.ShuffleMode.SEQUENTIAL );
                int toastResId =
                        ( ( newMode == Playlist.ShuffleMode.SEQUENTIAL ) ?
                                R.string.audio_shuffle_is_off :
                                R.string.audio_shuffle_is_on );
                setPlaylistMode(newMode,
                        getString(toastResId));
            } else if (buttonId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. No playlist or a null mode
                // counts as OFF, so the first tap then selects ONE_TRACK.
                Playlist.RepeatMode newMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (newMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles a context-menu choice. The item id is the row position, and -1 goes to the
     * superclass. Track info shows the wait dialog, whose onPrepareDialog starts the lookup.
     * Actions that work without a bound service fill intent, which is sent once after the switch.
     * Unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return (super.onContextItemSelected(item));
        }
        int groupId = item.getGroupId();
        if (groupId == CONTEXT_MENU_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    Radio252376.this.showDialog(TRACK_INFO_WAIT_DIALOG);
                }
            }
            return (true);
        }

        Intent intent = null;
        boolean logEvent = false;
        switch (groupId) {
            // Each sound entry checks its allowed flag again. It goes straight to the storage step
            // if settings can already be written, otherwise to the write-settings dialog first.
            case CONTEXT_MENU_CHANGE_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStorageForRingtone(REQUEST_FOR_RINGTONE, position);
                    } else {
                        requestWriteSettingsForRingtone(REQUEST_FOR_RINGTONE, position);
                    }
                }
                break;
            case CONTEXT_MENU_CHANGE_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStorageForRingtone(REQUEST_FOR_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsForRingtone(REQUEST_FOR_NOTIFICATION, position);
                    }
                }
                break;
            case CONTEXT_MENU_CHANGE_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStorageForRingtone(REQUEST_FOR_ALARM, position);
                    } else {
                        requestWriteSettingsForRingtone(REQUEST_FOR_ALARM, position);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE:
                if (shareAllowed) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem local = playlist.getItem(position);
                        if (local != null) {
                            // Each row is shared with its own description rather than the
                            // service's now-playing text.
                            String text = describeNowPlaying(local);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, defaultAccentColor));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            case CONTEXT_MENU_PLAY_FROM_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Downloads a non-live, downloadable item and plays it when done. The play
                    // request is a PendingIntent to AudioService carrying the row, player type,
                    // playlist id, manager prefix, title and a second PendingIntent that reloads
                    // the playlist file. Each gets a new request code from RequestCodes.next().
                    // PendingIntent matching ignores extras, so with flags of 0 a reused code
                    // would return an earlier one with its old extras.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        // This local shadows the field playlist for the rest of the block.
                        Playlist playlist = this.playlist;
                        String title = (audioItem.title);

                        Intent playThisItem = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null,
                                Radio252376.this, AudioService.class);
                        playThisItem.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", position);
                        playThisItem.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", PLAYER_TYPE);
                        if (playlist != null) {
                            playThisItem.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playThisItem.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio252376_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playThisItem.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio252376_PlaylistManager.createLoadIntent(
                                this, PLAYLIST_FILENAME);
                        playThisItem.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                requestCode, playThisItem, 0);

                        // With the cache service bound, the download starts directly; otherwise a
                        // DOWNLOAD intent with autoplay set carries the same PendingIntent.
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true,
                                        autoPlayIntent);
                            } else {
                                Intent service = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI",
                                        audioItem.uri);
                                service.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY",
                                        true);
                                service.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(service);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Download only: a bound cache service is called directly; otherwise a
                    // DOWNLOAD intent with autoplay off is sent after the switch.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_REMOVE_FROM_CACHE:
                // Removing from the cache cancels the download and needs a bound cache service;
                // without one nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = (playlist.getItem(position));
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CONTEXT_MENU_PLAY_LOCAL:
            case CONTEXT_MENU_PLAY_STREAM:
                playTrack(position);
                logEvent = true;
                break;
            case CONTEXT_MENU_PAUSE:
                // Pause and stop apply only to the row that is current in the playlist the service
                // is playing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null,
                            Radio252376.this, audioService.getClass());
                }
                break;
            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null,
                            Radio252376.this, audioService.getClass());
                }
                break;
            case CONTEXT_MENU_STOP_DOWNLOADING:
                // Stopping the download of the row being played also stops playback. In either
                // branch the cache size for that URI is set to 0 and the list redrawn. That needs
                // a bound cache service, except when playback was stopped.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_DELETE_FILE:
                if (playlist != null) {
                    AudioItem audioItem = (playlist.getItem(position));
                    if (audioItem != null) {
                        // Deletes through the bound cache service, or by a DELETE intent sent
                        // after the switch.
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
                        } else {
                            audioCacheService.delete(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return (super.onContextItemSelected(item));
        }
        if (intent != null) {
            startService(intent);
        }
        if (logEvent) {
            getAnalyticsEventName();
            Radio252376.this.getActivityTitleForAnalytics();
        }
        return (true);
    }

    //
    // ProgressBar updater
    //

    private Runnable progressUpdater = new Runnable() {
        // Polls the position every second while the service is playing. It reposts on the seek bar
        // when one exists, and on the time view otherwise. A position of -1 shows 0:00 and, with a
        // seek bar, sets its progress to -1. The chain ends once playback stops, and onStop
        // removes pending runs from the time view.
        public void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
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

}
