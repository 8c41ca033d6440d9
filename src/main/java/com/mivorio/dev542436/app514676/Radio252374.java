/*
 * Shows a radio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * with local broadcasts carrying playback state, playlist results and ringtone results back to the
 * screen. onCreate either builds the playlist from resource arrays or asks
 * Radio252374_PlaylistManager to load or expand it. The manager returns its result through its
 * static current playlist plus a broadcast, after which the activity adopts it, reconciles it with
 * the service and refreshes the adapter. onStart binds the service and registers three receivers,
 * and onStop saves the playlist, unbinds and unregisters them, so the two must stay paired. Row
 * context menus drive track info dialogs, sharing, ringtone setting behind permission checks, and
 * cache downloads, all sharing playlist, service and dialog fields that are saved in
 * onSaveInstanceState.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the list; updateAdapter passes it to PlaylistAdapter in both listener
 * roles.
 */
public class Radio252374 extends MivorioActivity implements View.OnClickListener, com.mivorio.dev542436.app514676.PlaylistAdapter.ItemClickListener, com.mivorio.dev542436.app514676.PlaylistAdapter.ContextMenuListener
{
    /**
     * Obtained in onCreate; every receiver is registered through it in onStart and unregistered in
     * onStop, so onCreate must run before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * One ParentChecker shared by every instance of this activity; isParentReachable queries it
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker navigationChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch colour other than -1 is kept in toolbarColor and painted behind the music controls.
     * The text colour is always passed on, and applyToolbarColor treats -1 as a request to read it
     * from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if(color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        // Runs even when color is -1, so the button tints and label colours are refreshed on every
        // swatch callback.
        this.applyToolbarColor(textColor);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Builds share text for one item: the title, optionally followed by a bracketed list of album,
     * artist and year, then the uri for remote items, all placed into the listening_to string. For
     * title "Song", empty album, artist "Band" and year "1999" the argument is "Song (Band,
     * 1999)". A null item, or an item with neither title nor uri, gives an empty argument to the
     * format.
     */
    private String buildListeningText(AudioItem item) {
        String listeningText = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket is added only when at least one detail is present; present details
                // keep the order album, artist, year and are joined with ", ". Title "T" with only
                // year "2001" becomes "T (2001)", and with only album "A" and artist "B" it
                // becomes "T (A, B)".
                if(hasAlbum || hasArtist || hasYear) {
                    StringBuilder details = new StringBuilder(title + " (");
                    if(hasAlbum) {
                        details.append(album);
                        if(hasArtist) {
                            details.append(", ").append(artist);
                        }

                        if(hasYear) {
                            details.append(", ").append(year);
                        }
                    } else if(hasArtist) {
                        details.append(artist);
                        if(hasYear) {
                            details.append(", ").append(year);
                        }
                    } else if(hasYear) {
                        details.append(year);
                    }

                    details.append(")");
                    title = details.toString();
                }

                // title is non-empty on this path, so a remote item always gets one space and then
                // its uri appended, for example "T (2001) " followed by the uri.
                if(item.isRemote()) {
                    if(title.length() > 0) {
                        title = title + " ";
                    }

                    listeningText = title + item.uri;
                } else {
                    listeningText = title;
                }
            } else {
                // Without a title the uri alone is used, whether or not the item is remote; a null
                // or empty uri leaves the argument empty.
                String streamTitle = item.uri;
                if(streamTitle != null && streamTitle.length() > 0) {
                    listeningText = item.uri;
                }
            }
        }

        // Even an empty argument goes through the format, so the result is the format string with
        // nothing substituted.
        return this.getString(R.string.listening_to, listeningText);
    }


    /**
     * Sets up views and listeners, restores the state written by onSaveInstanceState, then builds
     * the playlist at once or asks the playlist manager for it; the restore must come first
     * because the restored flags decide how the playlist is requested.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio252374_activity_title);
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(controlsStub != null) {
            // The stub is swapped for the radio_controls layout; if inflation gives no view, the
            // stub is hidden so it takes no space.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated controls with the id from their own layout rather than
            // assigning one.
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if(controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each control is looked up once and cached; a button absent from the inflated layout
        // stays null and simply gets no listener. onClick routes all three by view id.
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since it is used without a null check here and in
        // later methods. layoutManager is shared with saveListPosition and restoreListPosition.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Fetched only while still -1, and later passed to AppInfo.getAppName for the fallback
        // share text.
        if(this.defaultAccentColor == -1) {
            this.defaultAccentColor = AppInfo.getAccentColor(this);
        }

        // True when a track info dialog was showing or its data was still being fetched before
        // recreation; it later changes the maximum age passed to loadPlaylist from 24 hours to 0.
        boolean gettingTrackInfo = false;
        // Keys must match the ones written in onSaveInstanceState exactly, including
        // "LastBad7Html"; a mismatched key silently yields null, false or 0.
        if(savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was interrupted; onPrepareDialog for dialog 3
            // starts it again when that dialog is prepared once more.
            if(this.pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back in the controls straight away, before the service connects
            // and sends fresh text.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Intent extras are read only on a fresh start; a recreated instance keeps
        // autoPlayTrackIndex at -1, so a rotation does not start the requested track a second
        // time.
        Intent intent = this.getIntent();
        if(intent != null && savedInstanceState == null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.playFirstOnConnect = false;
        // When the manager is idle the playlist source is chosen here: an expandable playlist is
        // loaded from Radio252374_playlist.json through the manager, anything else is built
        // directly from the resource arrays.
        if(!Radio252374_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio252374_track_types, R.array.Radio252374_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86,400,000 ms is 24 hours, the maximum age of the saved file used on a normal
                // start; while track info is showing or being fetched, 0 is passed instead.
                this.loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo?86400000L:0L);
            } else {
                // The non-expandable path builds the playlist synchronously from four parallel
                // resource arrays (files, titles, descriptions, types), with repeat off, shuffle
                // from resolveShuffleMode and this class as owner, and shows it at once.
                Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
                // Same name and settings as the playlist built in expandPlaylist, so both paths
                // describe the same playlist.
                pb.name = "Radio252374/radio_playlist_34";
                pb = pb.fromResources(this, R.array.Radio252374_track_files, R.array.Radio252374_track_titles, R.array.Radio252374_track_descriptions, R.array.Radio252374_track_types);
                pb.loadMode = Playlist.LoadMode.AUTOMATIC;
                pb.shuffleMode = this.resolveShuffleMode();
                pb.repeatMode = Playlist.RepeatMode.OFF;
                pb.ownerClassName = this.getClass().getName();
                this.playlist = pb.build();
                this.updateAdapter();
            }
        } else {
            // The manager is already busy: on a fresh start the expandable flag is still computed
            // so the refresh action appears, while after recreation the restored flags are kept. A
            // running expansion restarts the refresh spinner.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio252374_track_types, R.array.Radio252374_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Radio252374_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // "window" is the WINDOW_SERVICE name; the current rotation is stored in lastRotation.
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the text colour from the toolbar theme before any
        // swatch is known.
        this.applyToolbarColor(-1);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * On return from the stopped state an expandable playlist is brought back in line with the
     * manager's recorded status: EXPANDED triggers a new expansion, SAVED reloads the file with a
     * 24-hour maximum age, and any other status leaves things as they are.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio252374_PlaylistManager.readStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    /**
     * Binds the playback service and registers the three receivers; every step is guarded, so an
     * onStart that follows another without an onStop does not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding stops a second bind while a bind is still outstanding. BIND_AUTO_CREATE asks
        // the platform to create the service if needed.
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The START action and a player type of 3 travel with the bind intent; playTrack binds
            // with its own PLAY intent when the service is not yet bound.
            Intent startIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null; onStop unregisters and nulls each one, which keeps
        // registration to one per start and stop pair.
        if(this.audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            // All five playlist manager outcomes arrive through this filter and are dispatched by
            // action in PlaylistManagerReceiver.
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252374.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev542436.app514676.Radio252374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev542436.app514676.Radio252374.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev542436.app514676.Radio252374.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev542436.app514676.Radio252374.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }

        // On a first start audioService is still null and this does nothing; the connection
        // callback calls it again once the service is bound.
        this.syncPlaybackUi();
    }

    /**
     * Flags that the instance is being retained across a configuration change; the next onPause
     * clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the list position, player state and current track before the screen goes away, so
     * restoreListPosition can scroll back on the next adapter update.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.configChanging = false;
    }

    /**
     * Tears down in a fixed order: save the playlist, cancel background work, stop blinking,
     * unbind, unregister receivers, stop the progress loop, then drop cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager is saving or expanding, since an expansion started by
        // expandPlaylist saves its own result through SAVE_AFTER_EXPANDING.
        if(this.playlistExpandable && !Radio252374_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // cancel(true) may interrupt the running row scan; clearing the field lets a later start
        // create a new task.
        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if(this.blinkTimer != null) {
            this.blinkTimer.stop();
        }

        // A bind that has not connected yet leaves both flags untouched here, so serviceBinding
        // stays true and the next onStart issues no second bind.
        if(this.serviceBound) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // progressUpdater reposts itself every second while playing; removing it from the time
        // view's queue ends that loop until syncPlaybackUi posts it again.
        if(this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }
        // Clearing these forces fresh lookups after a restart: syncPlaybackUi resets the title
        // when trackTitleView is null, and the Stopped state handler finds the seek bar again.
        this.trackTitleView = null;
        this.seekBar = null;
        // Collapses the refresh action view and clears startProgressWhenReady, so a pending
        // spinner request does not carry over to the next menu creation.
        this.stopRefreshProgress();
    }

    /**
     * Cancels a running track info fetch with interruption and drops the pending item and the
     * service reference before the base class finishes.
     */
    @Override
    public void onDestroy() {
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Each menu entry uses the row position as its item id and an action code as its group id: 6
     * track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. onContextItemSelected
     * reads both back. An invalid position produces an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // With the default flags only the track info entry (when the row has an item) and the
            // share entry appear; the ringtone entry also requires a phone radio.
            if(this.ringtoneMenuEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Reads the row position from the item id and the action from the group id; item id -1 and
     * unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if(position == -1) {
            return super.onContextItemSelected(item);
        }

        boolean trackAnalytics = false;
        int groupId = item.getGroupId();
        Intent intent;
        AudioItem trackItem;

        switch(groupId) {
            // Menu types 1 to 3 share one path: with WRITE_SETTINGS permission the request goes on
            // to the storage permission check, otherwise the user is first sent to the system
            // write-settings screen and the request resumes in onActivityResult.
            case 1:
                if(this.ringtoneMenuEnabled) {
                    if(this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, position);
                    } else {
                        this.setRingtoneWithSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if(this.notificationMenuEnabled) {
                    if(this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, position);
                    } else {
                        this.setRingtoneWithSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if(this.alarmMenuEnabled) {
                    if(this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, position);
                    } else {
                        this.setRingtoneWithSettingsPermission(3, position);
                    }
                }
                break;
            // Share uses the same text as buildListeningText, falling back to the app name in the
            // listening_to format when that text is empty. A missing playlist or row shows a toast
            // and sends nothing.
            case 4:
                if(this.shareMenuEnabled) {
                    intent = null;
                    if(this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if(selectedItem != null) {
                            String shareText = this.buildListeningText(selectedItem);
                            if(shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.defaultAccentColor)});
                            }

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            // Stores the row and shows the progress dialog 3; its onPrepareDialog starts the
            // actual fetch for pendingTrackInfoItem.
            case 6:
                if(this.playlist != null) {
                    trackItem = this.playlist.getItem(position);
                    if(trackItem != null) {
                        this.pendingTrackInfoItem = trackItem;
                        this.showDialog(3);
                    }
                }
                break;
            // Download-then-play for a downloadable, non-live row: a PLAY intent for AudioService
            // carrying the row index, player type, playlist id, manager prefix and title is
            // wrapped in a PendingIntent and given to the cache service as its autoplay intent,
            // either directly or through a DOWNLOAD start intent when the cache service is not
            // bound.
            case 11:
                if(this.playlist != null) {
                    trackItem = this.playlist.getItem(position);
                    if(trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code; with flags 0, an existing
                        // PendingIntent matching the same request code and intent would be
                        // returned with its old extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String itemTitle = trackItem.title;
                        Intent playAudioIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this, AudioService.class);
                        playAudioIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", position);
                        playAudioIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                        if(currentPlaylist != null) {
                            playAudioIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playAudioIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", Radio252374_PlaylistManager.getActionPrefix());
                        if(itemTitle != null && !itemTitle.isEmpty()) {
                            playAudioIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", itemTitle);
                        }

                        // The PLAY intent also carries a PendingIntent for the manager's load
                        // intent for Radio252374_playlist.json.
                        Intent loadPlaylistIntent = Radio252374_PlaylistManager.createLoadIntent(this, "Radio252374_playlist.json");
                        playAudioIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playAudioIntent, 0);
                        if(playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as an intent so the service starts itself. trackAnalytics is
                            // set in both cases.
                            if(this.audioCacheService != null) {
                                this.audioCacheService.startDownload(trackItem.uri, false, true, playPendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(intent);
                            }
                            trackAnalytics = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same guards as group 11 but a plain download: AUTOPLAY is false and no play intent
            // is attached.
            case 12:
                if(this.playlist != null) {
                    trackItem = this.playlist.getItem(position);
                    if(trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if(this.audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                            this.startService(intent);
                        } else {
                            this.audioCacheService.download(trackItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; when it is not bound this group does
                // nothing.
                if(this.playlist != null && this.audioCacheService != null) {
                    trackItem = this.playlist.getItem(position);
                    if(trackItem != null) {
                        this.audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both start playback of the row.
            case 14:
            case 15:
                this.playTrack(position);
                trackAnalytics = true;
                break;
            case 16:
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track; autoplay is switched off before the intent is sent.
                if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            case 17:
                if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            case 18:
                // Resets the row's cached size to 0; if the row is the track now playing from this
                // playlist, playback is stopped first. Rows are redrawn only when something
                // changed, and nothing changes when the row is not current and the cache service
                // is not bound.
                if(this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if(this.audioCacheService != null) {
                            this.audioCacheService.setSize(this.playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if(this.audioCacheService != null) {
                        this.audioCacheService.setSize(this.playlist.getUri(position), 0);
                        changed = true;
                    }

                    if(changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletion goes through the bound cache service or, when it is not bound, a DELETE
                // intent that starts it.
                if(this.playlist != null) {
                    trackItem = this.playlist.getItem(position);
                    if(trackItem != null) {
                        if(this.audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", trackItem.uri);
                            this.startService(intent);
                        } else {
                            this.audioCacheService.delete(trackItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        if(trackAnalytics) {
            buildEventName();
            this.getActivityTitleForAnalytics();
        }
        // Every recognised group reports the item as handled, even when its guards prevented any
        // action.
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the options menu, shows share as an icon or removes it, and keeps the refresh
     * action only when the playlist can be expanded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share action is shown as an always-visible toolbar icon.
        if(this.shareActionShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem exists only from this point on; a spinner request made earlier through
        // startRefreshProgress is replayed here.
        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items return true; the shuffle items leave processed false, so the base class also
     * sees them after the mode is changed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean processed = false;
        switch(menuItem.getItemId()) {
            // Repeat changes from the menu need a loaded playlist and show no toast, unlike the
            // indicator button in onClick.
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            // Share text comes from the service's now-playing text when it has a current track,
            // skipping the no_track placeholder and adding the uri for remote items; otherwise
            // from the playlist's current item; when still empty, from the app name.
            case R.id.share:
                String shareText = "";
                if(this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String listeningText = this.audioService.getNowPlayingText();
                    if(listeningText != null && listeningText.length() > 0 && !listeningText.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, new Object[]{listeningText});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildListeningText(this.playlist.getCurrentItem());
                }

                if(shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.defaultAccentColor)});
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                processed = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }

                processed = true;
                break;
            // Saves the list position first, because the expanded playlist replaces the adapter
            // contents and updateAdapter scrolls back to the saved row.
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                buildEventName();
                this.getActivityTitleForAnalytics();
                processed = true;
                break;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
        }

        return processed || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Dialog 2 shows collected track info and dialog 3 is the spinner while it is fetched. As
     * managed dialogs, each is built here once and refreshed by onPrepareDialog before every
     * showing, until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                // Kept in a field so onPrepareDialog can fill its sections and onSaveInstanceState
                // can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                // OK and cancel both clear showingTrackInfo, so the next saved state no longer
                // records the dialog as open.
                dialogBuilder.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Radio252374.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Radio252374.this.showingTrackInfo = false;
                    }
                });
                dialog = dialogBuilder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts the fetch and removes the dialog, so the next showDialog(3)
                // builds a new one; when no task is running, cancelling leaves the dialog
                // registered.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if(Radio252374.this.trackInfoTask != null) {
                            Radio252374.this.trackInfoTask.cancel(true);
                            Radio252374.this.trackInfoTask = null;
                            Radio252374.this.pendingTrackInfoItem = null;
                            Radio252374.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * For dialog 2 the fields set by showTrackInfo are copied into the view; for dialog 3 the
     * fetch for pendingTrackInfoItem starts here, so each preparation of the spinner triggers one
     * fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            // Each section is shown only when its value is non-empty. Hidden sections use GONE
            // so they take no space.
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleView != null) {
                    // An empty or missing title is shown as track_has_no_title rather than left
                    // blank.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title));
                }

                View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // The album, year, stream statistics and description sections below follow the
                // same rule as the artist section: heading, divider and text are visible together,
                // or all GONE.
                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the dialog has had a chance to lay out its text. The offset is restored
                        // only when a description is shown.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio252374.this.trackInfoScrollY);
                                }
                            });
                        }

                        return;
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // Picks the fetcher from the item type: a live stream uses StreamInfoTask2 unless its
            // uri is the last one that failed, an asset uses AssetInfoTask on the opened file
            // descriptor, and anything else uses StreamInfoTask. Successful paths end in
            // showTrackInfo, which removes this dialog and shows dialog 2; the stream error path
            // removes the spinner and shows a toast.
            final AudioItem item = this.pendingTrackInfoItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    // isNewHtml is false for the uri remembered in lastBadHtml, so a stream that
                    // already failed with an IO or parse error goes straight to showTrackInfo with
                    // empty stats instead of another network fetch.
                    if(this.isNewHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        StreamInfoTask2.DownloadListener2 streamListener = new StreamInfoTask2.DownloadListener2() {
                            @Override
                            public void onStreamStats(StreamStats info) {
                                Radio252374.this.showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String uri, int code) {
                                // Only IO and parse errors are remembered; any other error code
                                // lets the next request try the same uri again.
                                if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE)
                                    lastBadHtml = uri;
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(3);
                                Toast.makeText(Radio252374.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        };
                        StreamInfoTask2 trackLoader = new StreamInfoTask2(streamListener);
                        this.trackInfoTask = trackLoader;
                        trackLoader.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, StreamStats.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    TrackInfoListener taskMetadata = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            Radio252374.this.showTrackInfo(item, info);
                        }
                    };
                    // Asset paths are relative to the playlist's folder when it has one: folder
                    // "radio" and uri "a.mp3" open "radio/a.mp3", while with no folder "a.mp3" is
                    // opened as it stands.
                    if(item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(taskMetadata);
                        this.trackInfoTask = assetTask;

                        try {
                            String assetPath = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if(folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog still appears with the
                            // item's own title and description, using empty stats, through a
                            // handler post.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if(this.mainHandler != null) {
                                this.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Radio252374.this.showTrackInfo(item, StreamStats.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask fetchTask = new StreamInfoTask(taskMetadata);
                        this.trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the spinner is removed in a
                // later message rather than during the current prepare call.
                if(this.mainHandler != null) {
                    this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Radio252374.this.removeDialog(3);
                        }
                    });
                }
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen opened by setRingtoneWithSettingsPermission. The
        // result code is not used; permission is read again, and a granted permission resumes the
        // stored request while a refusal clears it.
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingRingtoneType != -1 && this.pendingRingtoneIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRingtoneType, this.pendingRingtoneIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingRingtoneIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Routes every control by view id; clicks on views without a matching id do nothing.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            // Hands this playlist to the service and plays from its current index, or index 0 when
            // there is no playlist.
            if(id == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                    this.startService(playIntent);
                    buildEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if(id == R.id.prev) {
                // When the service plays this playlist, previous and next go through it; otherwise
                // only the local cursor moves and rows are redrawn to show the new current track.
                if(this.isPlayingThisPlaylist()) {
                    Intent previousIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(previousIntent);
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(this.isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(nextIntent);
                } else if(this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, reading the current mode with the same
                // precedence as every other caller of resolveShuffleMode.
                if(this.resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // Each click advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // for the new mode; a missing playlist or mode counts as OFF.
                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Returns "radio_event".
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio252374_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Negative positions, such as -1, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if(position >= 0) {
            this.playTrack(position);
            buildEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Pause is shown only when playing and the service holds this playlist; after each call
     * exactly one of the two buttons is visible, for whichever of them exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * A colour of -1 means take the text colour from the toolbar theme; with no toolbar theme,
     * textColor keeps its previous value. The accent defaults to the text colour and is replaced
     * by the theme accent when a theme exists. The text colour then tints play, pause and stop and
     * colours the title and time labels.
     */
    private void applyToolbarColor(int color) {
        if(color == -1) {
            int customTheme = ThemeUtils.getThemeResId(this, com.mivorio.dev542436.app514676.R.attr.toolbar_theme);
            if(customTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, customTheme));
                this.textColor = color;
            }
        } else {
            this.textColor = color;
        }

        this.accentColor = this.textColor;
        int customTheme = ThemeUtils.getThemeResId(this, com.mivorio.dev542436.app514676.R.attr.toolbar_theme);
        if(customTheme != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, customTheme), this.textColor);
        }

        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackView = (TextView)this.findViewById(R.id.track_title);
        if(trackView != null) {
            trackView.setTextColor(this.textColor);
        }

        trackView = (TextView)this.findViewById(R.id.time_current);
        if(trackView != null) {
            trackView.setTextColor(this.textColor);
        }

        ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if(stopView != null) {
            stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Toggles the current time display while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(Radio252374.this.currentTimeView != null) {
                // INVISIBLE hides the text but keeps its space, so the controls do not shift
                // while blinking.
                Radio252374.this.currentTimeView.setVisibility(Radio252374.this.blinkVisible?View.VISIBLE:View.INVISIBLE);
                // Flips the flag so each tick shows the opposite state from the previous one.
                Radio252374.this.blinkVisible = !Radio252374.this.blinkVisible;
            }

        }
    });
    /**
     * Runs once a second while playing: reads the position, shows it on the seek bar and time
     * label, and reposts itself only while the service reports playing, so a pause or stop ends
     * the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(Radio252374.this.audioService != null) {
                int timeSecs;
                if(Radio252374.this.seekBar != null) {
                    timeSecs = Radio252374.this.audioService.getPosition();
                    // A position of -1 means none is available, and the label then shows "0:00".
                    if(timeSecs != -1) {
                        Radio252374.this.seekBar.setProgress(timeSecs);
                        Radio252374.this.setCurrentTimeText(TimeFormatter.format(timeSecs));
                    } else {
                        Radio252374.this.seekBar.setProgress(timeSecs);
                        Radio252374.this.setCurrentTimeText("0:00");
                    }

                    if(Radio252374.this.audioService.isPlaying()) {
                        Radio252374.this.seekBar.postDelayed(Radio252374.this.progressUpdater, 1000L);
                    }

                } else {
                    // Without a seek bar the loop is posted on the time label instead, the same
                    // view that onStop and syncPlaybackUi remove it from.
                    timeSecs = Radio252374.this.audioService.getPosition();
                    if(timeSecs != -1) {
                        Radio252374.this.setCurrentTimeText(TimeFormatter.format(timeSecs));
                    } else {
                        Radio252374.this.setCurrentTimeText("0:00");
                    }

                    if(Radio252374.this.audioService.isPlaying()) {
                        Radio252374.this.currentTimeView.postDelayed(Radio252374.this.progressUpdater, 1000L);
                    }

                }
            }
        }
    };

    /**
     * Clears the fetch state at once, then posts the dialog update to the main handler: the
     * spinner is removed, the track info fields are filled and dialog 2 is shown. tags may be file
     * metadata or stream statistics.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo tags) {
        // Only stream statistics are StreamStats; file tags leave info null, so the statistics
        // section stays empty.
        final StreamStats info = tags instanceof StreamStats ? (StreamStats) tags : null;
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if(this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Radio252374.this.removeDialog(3);
                    String shoutcastInformation = "";
                    // StreamStats.empty() is compared by identity and treated like no statistics;
                    // a real result adds the song title under the item title and builds the
                    // statistics block.
                    if(info != null && info != StreamStats.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // For item title "Station" and song title "Tune" the dialog title is
                        // "Station", a blank line, then "Tune"; an empty song title leaves just
                        // "Station".
                        Radio252374.this.trackInfoTitle = info.getSongTitle().length() > 0?item.title + lineSeparator + lineSeparator + info.getSongTitle():item.title;
                        // A non-zero status reads as online and zero as offline; the lines after
                        // it give current and unique listeners, peak, maximum and bitrate, one per
                        // line.
                        String status = Radio252374.this.getString(info.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline);
                        shoutcastInformation = status + lineSeparator + Radio252374.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + lineSeparator + Radio252374.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + lineSeparator + Radio252374.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + lineSeparator + Radio252374.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                    } else {
                        Radio252374.this.trackInfoTitle = item.title;
                    }

                    Radio252374.this.trackInfoShoutcast = shoutcastInformation;
                    // Artist, album and year come from a file's tags (blank for a stream), so
                    // values from an earlier track do not reappear in the dialog.
                    Radio252374.this.trackInfoArtist = tags != null ? tags.artist : "";
                    Radio252374.this.trackInfoAlbum = tags != null ? tags.album : "";
                    Radio252374.this.trackInfoYear = tags != null ? tags.year : "";
                    Radio252374.this.trackInfoDescription = item.description;
                    // New content always starts at the top; the offset is carried only across
                    // recreation, through onSaveInstanceState.
                    Radio252374.this.trackInfoScrollY = 0;
                    Radio252374.this.showingTrackInfo = true;
                    Radio252374.this.showDialog(2);
                    Radio252374.this.isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * Writes every value onCreate restores; the scroll offset is saved only while the dialog is
     * showing, so otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // Reads the live scroll position from the dialog's view rather than the stored field, so a
        // scroll made after the dialog opened is kept.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * True for a non-null uri other than the last bad one; a null uri gives false, so a live item
     * without a uri gets empty stats without a fetch.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * One Toast is kept and its text replaced, so quick repeated taps on the indicators update a
     * single toast instead of queueing several. Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be a
     * different object, then persists it as PLAYLIST_MODE; commit writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = this.getAudioPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Same pattern for repeat: service, local playlist, then REPEAT_MODE in preferences. The
     * service receives the mode through its setter rather than through its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getAudioPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons call the same listener, which tells them apart by the which argument; a
     * dismissal by cancelling goes to cancelCallback instead.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelCallback) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, callback).setNegativeButton(android.R.string.cancel, callback).setOnCancelListener(cancelCallback).create().show();
    }

    /**
     * Does nothing unless the service holds this playlist. Sets the title only when no title view
     * is cached, so text already set by a broadcast is kept, and restarts the progress loop after
     * removing any queued copy, which keeps at most one loop running.
     */
    private void syncPlaybackUi() {
        if(this.audioService != null && this.isPlayingThisPlaylist()) {
            if(this.audioService.hasCurrentTrack()) {
                if(this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int timeSecs = this.audioService.getPosition();
                this.setCurrentTimeText(timeSecs != -1?TimeFormatter.format(timeSecs):"0:00");
                if(this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * statusText is saved across recreation and compared against the no_track placeholder by the
     * Stopped handler.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    private void setCurrentTimeText(String timeText) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }

    }

    /**
     * Marks the row as current, looks it up through the adapter and, when both the row and the
     * service exist, sends PLAY with the index. Clearing trackTitleView lets the following
     * syncPlaybackUi reload the title. If the service is not bound yet, the same intent is used to
     * bind and the connection callback syncs the UI.
     */
    private void playTrack(int trackIndex) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter rather than the playlist; without an adapter nothing is
        // played.
        com.mivorio.dev542436.app514676.PlaylistAdapter adapter = (com.mivorio.dev542436.app514676.PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = (AudioItem)adapter.getItem(trackIndex);
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            this.trackTitleView = null;
            if(!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.syncPlaybackUi();
            }
        }

    }

    /**
     * Remembers the request in pendingRingtoneType and pendingRingtoneIndex so onActivityResult
     * can resume it after the system settings screen returns.
     */
    private void setRingtoneWithSettingsPermission(int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingRingtoneIndex = trackIndex;
        String rationale = this.getString(R.string.write_settings_permission_request);
        // The positive button opens the system write-settings screen for this package, and the
        // result returns as request 50. Negative or any other choice clears the pending request.
        this.showConfirmDialog(rationale, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio252374.this.pendingRingtoneType = -1;
                        Radio252374.this.pendingRingtoneIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
                        Radio252374.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio252374.this.pendingRingtoneType = -1;
                        Radio252374.this.pendingRingtoneIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Radio252374.this.pendingRingtoneType = -1;
                Radio252374.this.pendingRingtoneIndex = -1;
            }
        });
    }

    /**
     * Requires WRITE_EXTERNAL_STORAGE: when it is missing, a rationale dialog or a direct request
     * follows and onRequestPermissionsResult finishes the job; when granted, the sound is set now
     * and the pending request cleared.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingRingtoneIndex = trackIndex;
        // The permission request uses the ringtone type (1 to 3) as its request code, and
        // onRequestPermissionsResult relies on that.
        if(android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String prompt = this.getString(R.string.file_save_permission_request);
                this.showConfirmDialog(prompt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio252374.this.pendingRingtoneType = -1;
                                Radio252374.this.pendingRingtoneIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio252374.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio252374.this.pendingRingtoneType);
                                break;
                            default:
                                Radio252374.this.pendingRingtoneType = -1;
                                Radio252374.this.pendingRingtoneIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Radio252374.this.pendingRingtoneType = -1;
                        Radio252374.this.pendingRingtoneIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            switch(ringtoneType) {
                case 1:
                    this.setRingtoneFromTrack(trackIndex, 1);
                    break;
                case 2:
                    this.setRingtoneFromTrack(trackIndex, 2);
                    break;
                case 3:
                    // Menu type 3 becomes type 4, the alarm value accepted by getRingtoneTypeName;
                    // types 1 and 2 pass through unchanged.
                    this.setRingtoneFromTrack(trackIndex, 4);
            }

            this.pendingRingtoneType = -1;
            this.pendingRingtoneIndex = -1;
        }

    }

    /**
     * Applies the same mapping as setRingtoneWithPermission (1 to 1, 2 to 2, 3 to 4) when the
     * first result is granted. Pending values are cleared afterwards in every case, including
     * denial and unrelated request codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.pendingRingtoneIndex, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.pendingRingtoneIndex, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.pendingRingtoneIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRingtoneType = -1;
        this.pendingRingtoneIndex = -1;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid row, not a live stream,
     * and a phone radio when the type is 1. The first failing check shows a toast; otherwise
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtoneFromTrack(int trackIndex, int type) {
        if(!isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
        } else if(this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;
            if(this.playlist.isValidIndex(trackIndex)) {
                item = this.playlist.getItem(trackIndex);
            }

            if(item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if(item.type.isLiveStream()) {
                Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
            } else if(!this.hasTelephony() && type == 1) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", type);
                this.startService(intent);
            }
        }
    }

    /**
     * Accepts only 1, 2 and 4 and throws IllegalArgumentException for anything else, so callers
     * must pass the mapped type, never menu type 3.
     */
    private String getRingtoneTypeName(int type) {
        int resId = 0;
        switch(type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(resId);
    }

    /**
     * Results arrive in PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED falls back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.mivorio.dev542436.app514676.Radio252374.PlaylistManager.action.LOAD", null, this, Radio252374_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252374_playlist.json");
        loadIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        this.startService(loadIntent);
    }

    /**
     * Builds a playlist with the standard name and modes without calling fromResources, stores it
     * as the manager's current playlist, and sends EXPAND with the four resource array ids and the
     * file name. The manager is asked to save after expanding, and the spinner starts at once.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev542436.app514676.Radio252374.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio252374_PlaylistManager.class);
        Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
        pb.name = "Radio252374/radio_playlist_34";
        pb.loadMode = Playlist.LoadMode.AUTOMATIC;
        pb.shuffleMode = this.resolveShuffleMode();
        pb.repeatMode = Playlist.RepeatMode.OFF;
        pb.ownerClassName = this.getClass().getName();
        Playlist tempPlaylist = pb.build();
        // The playlist is handed over through the static setter, since the intent carries only
        // resource ids and options.
        Radio252374_PlaylistManager.setCurrentPlaylist(tempPlaylist);
        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252374_track_files);
        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252374_track_titles);
        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252374_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252374_track_types);
        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252374_playlist.json");
        expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.startRefreshProgress();
    }

    /**
     * The intent carries only the file name, so this.playlist is handed over through the manager's
     * static setter before the service starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev542436.app514676.Radio252374.PlaylistManager.action.SAVE", null, this, Radio252374_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252374_playlist.json");
        Radio252374_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * Creates the adapter on first use, with this activity as both listeners, or swaps in the new
     * playlist, then scrolls to the saved row. With a bound service a requested index plays when
     * the service is stopped, or paused on another playlist, and is cleared either way; without a
     * requested index, track 0 plays only if playFirstOnConnect is set.
     */
    private void updateAdapter() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                com.mivorio.dev542436.app514676.PlaylistAdapter adapter = new com.mivorio.dev542436.app514676.PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio252374);
                this.recyclerView.setAdapter(adapter);
            } else {
                com.mivorio.dev542436.app514676.PlaylistAdapter adapter = (com.mivorio.dev542436.app514676.PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.restoreListPosition();
            if(this.playlist != null && this.audioService != null) {
                if(this.autoPlayTrackIndex >= 0) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // The condition reads isStopped() || (isPaused() && !samePlaylist). Example:
                    // index 2 requested while the service is paused on this same playlist plays
                    // nothing and resets the index to -1.
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(this.autoPlayTrackIndex);
                    }

                    this.autoPlayTrackIndex = -1;
                } else {
                    if(!this.playFirstOnConnect) {
                        return;
                    }

                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(0);
                    }
                }

                this.playFirstOnConnect = false;
            }
        }

    }

    /**
     * Shuffle and repeat modes live in this shared preferences file, separate from the
     * activity-private preferences that hold the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Precedence: the local playlist's mode, then the service's, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if(shuffleMode == null) {
            if(this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row; -1, meaning no row is fully visible, is stored as 0. The
     * player state and current track are written too when a playlist exists.
     */
    private void saveListPosition() {
        if(this.layoutManager != null) {
            int firstVisibleItemIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisibleItemIndex == -1) {
                firstVisibleItemIndex = 0;
            }

            // MODE_PRIVATE gives the activity's private preferences, and restoreListPosition reads the
            // same "listIndex" key.
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisibleItemIndex);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Scrolls to the stored row, or to row 0 when nothing has been saved yet.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int firstVisibleItemIndex = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(firstVisibleItemIndex);
            }
        }

    }

    /**
     * False whenever the service or the playlist is missing; otherwise Playlist.isSamePlaylist
     * decides.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null?this.playlist.isSamePlaylist(this.audioService.getPlaylist()):false;
    }

    /**
     * Before API 23 (M) WRITE_SETTINGS is granted at install time, so the runtime check applies
     * only from M onwards.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private boolean hasTelephony() {
        // "phone" is the TELEPHONY_SERVICE name.
        TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
        // A missing TelephonyManager counts as telephony present. PHONE_TYPE_NONE means the
        // device has no phone radio.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * The spinner is an expanded action view on the refresh item; before the menu exists the
     * request is recorded and onCreateOptionsMenu replays it.
     */
    private void startRefreshProgress() {
        this.startProgressWhenReady = false;
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * Also clears the recorded request, so a menu created later does not start a spinner.
     */
    private void stopRefreshProgress() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    // Hands the given playlist to the audio service, keeping its current track in step with the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both the service and the new playlist must exist; when the service has no playlist yet,
        // the new one is handed over without any index work.
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                // Callers have just replaced this.playlist, so equality here means the service
                // already holds the new object. Otherwise the current track is carried over only
                // when the service's playlist is the same logical playlist; a different one leaves
                // the service untouched.
                if(!servicePlaylist.equals(this.playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is kept when its row matches the item being played;
                    // otherwise the new playlist is searched for that item, first by item and then
                    // by uri. Example: service index -1 while playing X, with X at row 5 in the
                    // new list, gives index 5.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if(currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentItem);
                            if(currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }

                    // An index of -1 or past the end leaves the new playlist's current index
                    // unchanged.
                    if(newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                // The player state is copied whenever the service has a playlist, whether or not
                // the index was carried over.
                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * False for a missing cache service or an empty path; otherwise the path is mapped to its
     * cache location and checked on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getCachePath(path)).exists();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Runs when the bind completes: stores the service, syncs the controls and starts blinking if
     * this playlist is paused. A non-empty service playlist that matches this one replaces the
     * local copy, so both share one object and one current track; otherwise the service is given
     * the local playlist. A pending autoplay index, or playFirstOnConnect, then starts playback.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and the service read through serviceRef; later
            // uses still check audioService for null.
            Radio252374.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            Radio252374.this.serviceBound = true;
            Radio252374.this.syncPlaybackUi();
            if(Radio252374.this.audioService != null && Radio252374.this.isPlayingThisPlaylist() && Radio252374.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio252374.this.blinkTimer != null) {
                Radio252374.this.blinkTimer.start();
            }

            if(Radio252374.this.playlist != null && Radio252374.this.audioService != null) {
                Playlist servicePlaylist = Radio252374.this.audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(Radio252374.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Radio252374.this.playlist = servicePlaylist;
                        Radio252374.this.audioService.playerType = 3;
                        Radio252374.this.audioService.setAutoPlay(false);
                        com.mivorio.dev542436.app514676.PlaylistAdapter adapter = (com.mivorio.dev542436.app514676.PlaylistAdapter)Radio252374.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio252374.this.audioService.setPlaylist(Radio252374.this.playlist);
                    Radio252374.this.audioService.playerType = 3;
                    Radio252374.this.audioService.setAutoPlay(false);
                }

                if(Radio252374.this.autoPlayTrackIndex >= 0) {
                    Radio252374.this.playTrack(Radio252374.this.autoPlayTrackIndex);
                    Radio252374.this.autoPlayTrackIndex = -1;
                    Radio252374.this.playFirstOnConnect = false;
                } else if(Radio252374.this.playFirstOnConnect) {
                    Radio252374.this.playTrack(0);
                    Radio252374.this.playFirstOnConnect = false;
                }

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            Radio252374.this.serviceBound = false;
        }
    };
    /**
     * On connect the cache service preloads audio_cache.dat and then switches to this activity's
     * own Radio252374_cache.dat; on disconnect any pending cache operation is dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Radio252374.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            Radio252374.this.cacheBound = true;
            Radio252374.this.audioCacheService.preload("audio_cache.dat");
            Radio252374.this.audioCacheService.switchTo("Radio252374_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Radio252374.this.cacheBound = false;
            Radio252374.this.pendingCacheOperation = null;
        }
    };

    /**
     * When true the share item is always shown in the toolbar with its icon; when false it is
     * removed from the menu.
     */
    private boolean shareActionShown = true;

    /**
     * Row to play once the playlist and service are ready, or -1 for none; set only from the
     * AutoPlayTrack extra on a fresh start and reset after one use.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Uri of the last live stream whose info fetch failed with an IO or parse error; written by
     * the fetch's error callback, read by isNewHtml and saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Created by showToast on first use and reused for every later message.
     */
    private Toast toast = null;

    /**
     * Visibility the blinking time label takes on the next tick; flipped on every tick.
     */
    private boolean blinkVisible = false;

    /**
     * True from onServiceConnected until onStop or a disconnect.
     */
    private boolean serviceBound = false;

    /**
     * True from the bind request until onStop; stops onStart from binding again while a bind is
     * outstanding.
     */
    private boolean serviceBinding = false;

    private boolean cacheBound;

    /**
     * The ringtone, notification and alarm entries start disabled and share starts enabled; each
     * flag is checked both when the menu is built and when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = false;

    private boolean notificationMenuEnabled = false;

    private boolean alarmMenuEnabled = false;

    private boolean shareMenuEnabled = true;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;

    /**
     * Scroll offset of the track info dialog, saved and restored with the instance state.
     */
    int trackInfoScrollY;

    /**
     * These track info fields are filled by showTrackInfo, survive recreation through the saved
     * state and are read by onPrepareDialog.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Row whose info is being fetched; non-null from the context menu choice until showTrackInfo,
     * an error or a cancellation clears it.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Running info fetch; cancelled on destroy or when the spinner is cancelled.
     */
    TrackInfoTask trackInfoTask;

    /**
     * True while dialog 2 counts as open; onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * Set when the playback service connects.
     */
    private AudioService audioService;

    /**
     * Bound cache service; while it is null, cache actions fall back to start intents.
     */
    private AudioCacheService audioCacheService;

    /**
     * Current playlist; replaced by the service's copy on connect and by the manager's result
     * after a load or expansion.
     */
    private Playlist playlist;

    /**
     * Menu type 1 to 3 awaiting a permission, or -1 when none is pending.
     */
    private int pendingRingtoneType = -1;

    /**
     * Row for the pending request, or -1.
     */
    private int pendingRingtoneIndex = -1;

    /**
     * -1 means the accent colour has not been looked up yet.
     */
    int defaultAccentColor = -1;

    private View trackInfoView;

    /**
     * Refresh action item; null before the menu is built and when the playlist cannot be expanded.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when a spinner is requested before refreshMenuItem exists.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the playlist comes through the manager rather than directly from resources.
     */
    private boolean playlistExpandable;

    /**
     * Whether the options menu keeps its refresh action.
     */
    private boolean needRefreshAction;

    /**
     * Cache reconciliation task; cancelled and cleared in onStop.
     */
    private Radio252374.CacheSyncTask cacheSyncTask;

    private TrackInfoLoader pendingCacheOperation;

    /**
     * Asks for track 0 to play once the service and playlist are ready.
     */
    private boolean playFirstOnConnect;

    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Radio252374.PlaylistManagerReceiver playlistManagerReceiver;

    private Radio252374.AudioServiceReceiver audioServiceReceiver;

    private Radio252374.SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Looked up by the Stopped state handler when null and cleared in onStop.
     */
    private SeekBar seekBar;

    /**
     * Cached by setCurrentTimeText on first use.
     */
    private TextView currentTimeView;

    /**
     * Cached by setTrackTitle; cleared to force a title refresh.
     */
    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * Last text put in the title view, kept for recreation.
     */
    private String statusText;

    /**
     * Created as the activity is constructed on the main thread, so runnables posted to it run
     * there.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Colour used until applyToolbarColor sets one from the toolbar swatch or theme.
     */
    private int textColor = -536870913;

    private int accentColor = -536870913;

    private int toolbarColor;

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service holds this playlist, so playback of
            // another playlist does not touch these controls.
            if(Radio252374.this.isPlayingThisPlaylist()) {
                String text;
                int seekPosition;
                if("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a missing or unknown state name, so the service must send
                    // the exact enum name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch(state) {
                        case Preparing:
                            // Preparing shows the now-playing text and the pause button, stops
                            // blinking and resets the position to 0:00 before any audio arrives.
                            if(Radio252374.this.audioService != null) {
                                Radio252374.this.setTrackTitle(Radio252374.this.audioService.getNowPlayingText());
                            }

                            Radio252374.this.updatePlayPauseButtons(true);
                            if(Radio252374.this.blinkTimer != null && Radio252374.this.currentTimeView != null) {
                                Radio252374.this.blinkTimer.stop();
                                Radio252374.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if(Radio252374.this.seekBar != null) {
                                Radio252374.this.seekBar.setProgress(0);
                            }

                            Radio252374.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // The seek bar is looked up again here if onStop cleared it.
                            if(Radio252374.this.seekBar == null) {
                                Radio252374.this.seekBar = (SeekBar)Radio252374.this.findViewById(R.id.seekbar);
                            }

                            if(Radio252374.this.seekBar != null) {
                                Radio252374.this.seekBar.setProgress(0);
                            }

                            Radio252374.this.setCurrentTimeText("0:00");
                            Radio252374.this.updatePlayPauseButtons(false);
                            if(Radio252374.this.blinkTimer != null && Radio252374.this.currentTimeView != null) {
                                Radio252374.this.blinkTimer.stop();
                                Radio252374.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is cleared on stop unless it shows the no_track
                            // placeholder.
                            if(Radio252374.this.statusText != null && !Radio252374.this.statusText.equals(Radio252374.this.getString(R.string.no_track))) {
                                Radio252374.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // syncPlaybackUi also restarts the once-a-second progress loop.
                            Radio252374.this.syncPlaybackUi();
                            Radio252374.this.updatePlayPauseButtons(true);
                            if(Radio252374.this.blinkTimer != null && Radio252374.this.currentTimeView != null) {
                                Radio252374.this.blinkTimer.stop();
                                Radio252374.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // Paused starts blinking the time label; Preparing, Stopped and
                            // Playing stop it and leave the label visible.
                            Radio252374.this.updatePlayPauseButtons(false);
                            if(Radio252374.this.blinkTimer != null) {
                                Radio252374.this.blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after each state change so their playback indicators follow
                    // the service.
                    RecyclerView.Adapter adapter = Radio252374.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position uses the same units as AudioService.getPosition, which
                    // progressUpdater also formats with TimeFormatter.
                    if(Radio252374.this.seekBar != null) {
                        seekPosition = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                        Radio252374.this.seekBar.setProgress(seekPosition);
                        Radio252374.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekPosition = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                        Radio252374.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }

                } else if("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty or missing text shows the no_track placeholder.
                    text = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                    if(text == null || text.length() == 0) {
                        text = Radio252374.this.getString(R.string.no_track);
                    } else if(Radio252374.this.audioService != null && Radio252374.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio252374.this.statusText != null && !Radio252374.this.statusText.equals(Radio252374.this.getString(R.string.no_track))) {
                        // While the service is stopped and the title shows real text, incoming
                        // text is replaced by a blank title; a title showing the placeholder takes
                        // the new text.
                        text = "";
                    }

                    Radio252374.this.setTrackTitle(text);
                } else if("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a missing message leaves it unchanged.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        Radio252374.this.setTrackTitle(errorMessage);
                    }
                }

            }
        }
    }

    /**
     * Loaded and expanded playlists are adopted with the current repeat and shuffle modes,
     * reconciled with the service and shown; a failed load falls back to expansion, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev542436.app514676.Radio252374.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it asks whether the service holds
                // no playlist or the old local one.
                boolean updateService = Radio252374.this.audioService != null && (Radio252374.this.audioService.getPlaylist() == null || Radio252374.this.audioService.getPlaylist().isSamePlaylist(Radio252374.this.playlist));
                Playlist.RepeatMode repeatMode = Radio252374.this.playlist != null && Radio252374.this.playlist.repeatMode != null ? Radio252374.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio252374.this.resolveShuffleMode();
                Playlist loadedPlaylist = Radio252374_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    // The loaded playlist always gets the current repeat mode and the resolved
                    // shuffle mode, whatever was stored with it.
                    Radio252374.this.playlist = loadedPlaylist;
                    Radio252374.this.playlist.repeatMode = repeatMode;
                    Radio252374.this.playlist.shuffleMode = shuffleMode;
                    Radio252374.this.syncServicePlaylist(Radio252374.this.playlist);
                    Radio252374.this.updateAdapter();
                    // The loaded playlist, now carrying the current modes, is written back to the
                    // file.
                    Radio252374.this.savePlaylist();
                    if(updateService) {
                        Radio252374.this.audioService.setPlaylist(Radio252374.this.playlist);
                        Radio252374.this.audioService.playerType = 3;
                    }

                    Radio252374.this.syncPlaybackUi();
                    if(Radio252374.this.audioService != null && Radio252374.this.isPlayingThisPlaylist() && Radio252374.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio252374.this.blinkTimer != null) {
                        Radio252374.this.blinkTimer.start();
                    }
                }

                return;
            }

            if("com.mivorio.dev542436.app514676.Radio252374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be loaded, so the playlist is rebuilt from resources through
                // the manager.
                Radio252374.this.expandPlaylist();
                return;
            }

            if("com.mivorio.dev542436.app514676.Radio252374.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for PLAYLIST_LOADED, without the save (the manager was asked to
                // save after expanding) and without the UI sync; the spinner stops even when no
                // playlist came back.
                boolean updateService = Radio252374.this.audioService != null && (Radio252374.this.audioService.getPlaylist() == null || Radio252374.this.audioService.getPlaylist().isSamePlaylist(Radio252374.this.playlist));
                Playlist.RepeatMode repeatMode = Radio252374.this.playlist != null && Radio252374.this.playlist.repeatMode != null ? Radio252374.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio252374.this.resolveShuffleMode();
                Playlist loadedPlaylist = Radio252374_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    Radio252374.this.playlist = loadedPlaylist;
                    Radio252374.this.playlist.repeatMode = repeatMode;
                    Radio252374.this.playlist.shuffleMode = shuffleMode;
                    Radio252374.this.syncServicePlaylist(Radio252374.this.playlist);
                    Radio252374.this.updateAdapter();
                    if(updateService) {
                        Radio252374.this.audioService.setPlaylist(Radio252374.this.playlist);
                        Radio252374.this.audioService.playerType = 3;
                    }
                }

                Radio252374.this.stopRefreshProgress();
                return;
            }

            if("com.mivorio.dev542436.app514676.Radio252374.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if("com.mivorio.dev542436.app514676.Radio252374.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus name, and valueOf throws for an unknown
                // one; only ERROR_EXPANDING has an effect.
                String error = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if(error != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch(status) {
                        case ERROR_EXPANDING:
                            Radio252374.this.stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reconciles each row's cache entry with files on disk and, when the playback service is
     * bound, with playback state, returning whether any entry changed so onPostExecute redraws the
     * rows. It reads the activity's playlist and services from the background thread and checks
     * for cancellation before each row.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio252374 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object... params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean updated = false;
            if(currentPlaylist != null && this.activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if(this.activity.audioService != null) {
                    boolean playingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // Rows are compared with AudioItem.empty() when the service plays another
                    // playlist, so no row counts as current.
                    AudioItem currentItem = playingThisPlaylist?this.activity.audioService.getCurrentItem():AudioItem.empty();
                    int count = this.activity.playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if(this.activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A row flagged as cached loses the flag when caching is off or
                                // its file is gone; a DOWNLOADED row without the flag gains it if
                                // the file exists, or is reset to NONE otherwise. Example: a
                                // DOWNLOADED row whose file was deleted becomes NONE and the rows
                                // are redrawn.
                                if(cacheItem.cached) {
                                    if(!(storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setFlag(uri, false);
                                        updated = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are sent again only with auto-download on, and never for
                                // live streams.
                                if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrentItem)) {
                                    // Rows still marked PLAYING or STREAMING that are not the
                                    // current item of this playlist are set to STOPPED.
                                    this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current row takes STREAMING, PLAYING or PAUSED from the service;
                            // a stopped service leaves it as set above.
                            if(playingThisPlaylist && isCurrentItem) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    updated = true;
                                } else if(this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the file checks run, and playback states
                    // are left alone.
                    int count = this.activity.playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            if(this.activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if(cacheItem.cached) {
                                    if(storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setFlag(uri, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                updated = true;
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a boxed boolean, and a cancelled task skips the redraw.
            Boolean updated = (Boolean)result;
            if(!this.isCancelled() && updated.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
