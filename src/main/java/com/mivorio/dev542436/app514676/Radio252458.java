/*
 * An Android screen that lists the radio tracks of Radio252458 in a RecyclerView and controls a
 * bound AudioService by sending it action intents. onCreate either builds the playlist from
 * resource arrays or asks Radio252458_PlaylistManager to load or expand it, and the answer comes
 * back through PlaylistManagerReceiver, which swaps in the new list and lines it up with what the
 * service is playing. onStart binds the service and registers three local broadcast receivers, and
 * onStop undoes all of this, so the two calls must stay paired. The playlist, audioService,
 * audioCacheService and the trackInfo fields are shared by every handler, and the trackInfo fields
 * go into the saved-instance bundle so the track-info dialogs survive recreation. Row context
 * menus lead to ringtone setting behind two permission steps, sharing, cache downloads and
 * deletes, and track-info lookups run by background tasks.
 */
package com.mivorio.dev542436.app514676;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.ServiceConnection;
import android.support.v4.app.ActivityCompat;
import android.view.View;

/**
 * The same instance serves as the click listener for the transport buttons and as both
 * PlaylistAdapter callbacks; refreshPlaylistView passes it three times when it creates the
 * adapter.
 */
public class Radio252458 extends MivorioActivity
        implements
        View.OnClickListener,
        com.mivorio.dev542436.app514676.PlaylistAdapter.ItemClickListener,
        com.mivorio.dev542436.app514676.PlaylistAdapter.ContextMenuListener
{
    /**
     * -1 means no colour has been chosen yet. onCreate replaces it with the accent colour from
     * AppInfo only while it is still -1, and the share fallback text passes it to
     * AppInfo.getAppName.
     */
    int themeColor = -1;
    /**
     * Set only by onToolbarSwatchReady when the vibrant colour is not -1, and then painted as the
     * background of the music controls.
     */
    private int toolbarColor;
    /**
     * Keeps this start value until applyToolbarTheme finds a muted colour or a toolbar theme to
     * take a text colour from.
     */
    private int textColor = -536870913;
    /**
     * applyToolbarTheme resets it to textColor and then, if a toolbar theme exists, to that
     * theme's accent colour.
     */
    private int tintColor = -536870913;
    /**
     * Assigned in onCreate. prev, next, playTrack and the receivers call getAdapter on it without
     * a null check, so they rely on onCreate having run first.
     */
    protected android.support.v7.widget.RecyclerView recyclerView;
    /**
     * Also read by saveListState and restoreListPosition to store and restore the first fully
     * visible row.
     */
    protected android.support.v7.widget.LinearLayoutManager layoutManager;
    /**
     * The activity's list. It is replaced when the manager delivers a loaded or expanded list, and
     * by the service's own object in onServiceConnected when both describe the same playlist.
     * After that the activity and the service share one object, so a mode or cursor change through
     * either is seen by both.
     */
    private Playlist playlist;
    /**
     * These four flags decide which items onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on. The ringtone item also needs hasCellular before it is added
     * to the menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    /**
     * True from onServiceConnected until onStop unbinds or the connection drops; onStop only calls
     * unbindService while it is true.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService so a second onStart cannot start another bind while the first is
     * still running. onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy. A reference from
     * an earlier connection can therefore still be set after onStop has unbound.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    /**
     * Filled by cacheServiceConnection. While it is null, the download, download-and-play and
     * delete actions send intents to AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;
    /**
     * Obtained in onCreate and used by onStart and onStop. Every receiver here goes through this
     * local manager, so only broadcasts sent inside the app reach them.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while that receiver is registered. onStart registers
     * only when the field is null, which prevents double registration across repeated starts.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The blink runnable flips this flag on every tick to alternate the visibility of the
     * elapsed-time text.
     */
    private boolean blinkVisible = false;
    /**
     * true shows the share item as an always-visible action; false removes it from the options
     * menu.
     */
    private boolean showShareAction = true;
    /**
     * Held only when the refresh action is kept in the menu. expandRefreshAction and
     * collapseRefreshAction act on it, and onCreateOptionsMenu replaces it each time the menu is
     * rebuilt.
     */
    private android.view.MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress that arrived before the menu existed;
     * onCreateOptionsMenu replays it. The value is saved in the bundle so it also survives
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Set when the playlist is expandable and decides whether onCreateOptionsMenu keeps the
     * refresh item. Saved in the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. When true, the list is
     * loaded through the manager, reloaded in onRestart and saved in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO and filled by onPrepareDialog.
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is saved in the bundle, reapplied after layout
     * in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog is open; OK and cancel clear it. On recreation a true value makes
     * onCreate pass a zero maximum age to loadPlaylist.
     */
    boolean showingTrackInfo;
    /**
     * These six strings hold the last fetched details. showTrackInfo writes them and
     * onPrepareDialog reads them, and they pass through the bundle so the dialog looks the same
     * after rotation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * The running lookup task. Cancelling the progress dialog or onDestroy cancels it, and the
     * success paths reset it to null.
     */
    com.mivorio.dev542436.app514676.TrackInfoTask infoTask;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * URI of the live stream whose last stats lookup ended in an IO or parse error. isNewBadHtml
     * compares against it, so asking again for the same stream shows empty stats at once instead
     * of fetching again. It is written from task callbacks, and volatile keeps those writes
     * visible to other threads.
     */
    volatile String lastBadHtml;
    /**
     * Cancelled and dropped in onStop so a reconcile pass does not keep running after the screen
     * is hidden.
     */
    private SyncCacheTask syncTask;

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static ParentChecker below, with "material" as the key.
        return activityHelper.isReachable(this, "material");
    }
    /**
     * Static, so every instance of this screen shares one checker.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. When the user comes back with the permission granted, the
     * ringtone request recorded before leaving is resumed; otherwise it is dropped. super still
     * runs for every code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Both fields are set only while a request is pending. Example: the user chose
                // group 2 on row 5, so the code is 2 and the index is 5, and
                // setRingtoneWithPermission(2, 5) goes on to the storage-permission step.
                if ((permissionRequestCode != -1) && (permissionTrackIndex != -1))
                {
                    setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            }
            else
            {
                // The user returned without granting, so the pending request is cleared and a
                // later permission result cannot act on it.
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The adapter reports the tapped row. Negative positions, such as a position the adapter could
     * not resolve, are ignored and nothing plays.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each item's id is set to the row position and its group to the action, so
     * onContextItemSelected gets the track back from getItemId and picks the action from
     * getGroupId. Invalid positions and a null playlist produce an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(android.view.ContextMenu menu, int position)
    {
        if ((playlist != null) && (playlist.isValidIndex(position)))
        {
            AudioItem selectedItem = playlist.getItem(position);
            // The track-info entry, group 6, is offered only when the row's item exists. A missing
            // item still gets the generic header and the other allowed entries.
            if (selectedItem != null)
            {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone needs a telephony radio, so the entry is also hidden on devices where
            // hasCellular returns false.
            if (ringtoneAllowed && hasCellular())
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

    /**
     * Handles the transport buttons and the shuffle and repeat indicators; the choice is made by
     * view id, and a null view does nothing.
     */
    @Override
    public void onClick(android.view.View view)
    {
        if (view != null)
        {
            android.content.Intent musicIntent;
            switch (view.getId())
            {
                case R.id.play:
                    // Play pushes the activity's list into the service first, so the service plays
                    // this screen's playlist even if it held another one. The intent is addressed
                    // to the service's own class with its play action.
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        musicIntent = new android.content.Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Starts from the list's cursor. For example, a current index of 4 sends
                        // TRACK_INDEX 4, and a null playlist sends 0.
                        int trackIndex = ((playlist != null) ? (playlist.getCurrentIndex()) : (0));
                        musicIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
                        musicIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                        startService(musicIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                // Pause and stop only send the action and leave the service's playlist as it is.
                case R.id.pause:
                    if (audioService != null)
                    {
                        musicIntent = new android.content.Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(musicIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        musicIntent = new android.content.Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(musicIntent);
                    }
                    break;

                // When the service is playing this list, it moves to the previous track itself;
                // isCurrentPlaylist also guarantees audioService is not null here. Otherwise only
                // the local cursor moves and the rows are redrawn so the highlighted row follows.
                case R.id.prev:
                    if (isCurrentPlaylist())
                    {
                        musicIntent = new android.content.Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(musicIntent);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();
                        android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    // Same split as prev: the service advances if it owns this list, otherwise the
                    // local cursor steps forward in MANUAL mode.
                    if (isCurrentPlaylist())
                    {
                        musicIntent = new android.content.Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(musicIntent);
                    }
                    else if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                    }
                    break;

                // Two-state toggle. SEQUENTIAL becomes SHUFFLE and any other value, including
                // null, becomes SEQUENTIAL, with a toast that names the new state.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode currentMode = getPlaybackMode();
                    Playlist.ShuffleMode newMode;
                    String toastText;
                    if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        newMode = Playlist.ShuffleMode.SHUFFLE;
                        toastText = getString(R.string.audio_shuffle_is_on);
                    }
                    else
                    {
                        newMode = Playlist.ShuffleMode.SEQUENTIAL;
                        toastText = getString(R.string.audio_shuffle_is_off);
                    }
                    setShuffleMode(newMode, toastText);
                    break;

                case R.id.indicator_repeat:
                    // A missing playlist or repeat mode counts as OFF. The cycle is OFF to
                    // ONE_TRACK to ALL_TRACKS and back to OFF, so the first tap on a new list
                    // repeats the current song.
                    Playlist.RepeatMode currentRepeat = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (currentRepeat)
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
                    }
                    break;
            }
        }
    }

    /**
     * The item id is the row position set by onCreateItemContextMenu. An id of -1 and unknown
     * groups go to super; every handled group returns true, even when its own checks stop it from
     * doing anything.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        int trackID = item.getItemId();
        if (trackID != -1)
        {
            switch (item.getGroupId())
            {
                case 1:
                    // Groups 1 to 3 follow the same path. If the system write-settings permission
                    // is already granted (always so below Android 6), the storage-permission step
                    // follows; otherwise the request is recorded and the user is sent to grant it
                    // first.
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(1, trackID);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, trackID);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(2, trackID);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, trackID);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(3, trackID);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, trackID);
                        }
                    }
                    break;
                case 4:
                    // sendIntent stays null when the item or playlist is missing, and a toast is
                    // shown instead of the share sheet.
                    android.content.Intent sendIntent = null;
                    if (shareAllowed)
                    {
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(trackID);
                            if (selectedItem != null)
                            {
                                String trackText = buildNowPlayingText(selectedItem);
                                // If the built text is empty, the share falls back to "listening
                                // to" followed by the app's name.
                                if (trackText.length() == 0)
                                {
                                    trackText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                                }
                                sendIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
                            }
                            else
                            {
                                android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item, android.widget.Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // Group 16 pauses only when the row is the service's current track in the same
                // playlist. Auto-play is turned off first so the service does not start another
                // track by itself.
                case 16:
                    if (audioService != null)
                    {
                        boolean isCurrentTrack = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackID));

                        if (isCurrentTrack)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            android.content.Intent musicIntent = new android.content.Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(musicIntent);
                        }
                    }
                    break;
                // Group 17 stops playback under the same current-track condition as group 16.
                case 17:
                    if (audioService != null)
                    {
                        boolean isCurrentTrack = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackID));

                        if (isCurrentTrack)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            android.content.Intent musicIntent = new android.content.Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(musicIntent);
                        }
                    }
                    break;

                // Group 18 stops the row if it is playing, then records size 0 for its URI in the
                // cache. For any other row this happens only when the cache service is bound, and
                // without it nothing changes and nothing is redrawn.
                case 18:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackID));
                        boolean changed = false;

                        if (isCurrentTrack)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                            {
                                audioCacheService.setSize(playlist.getUri(trackID), 0);
                            }
                            changed = true;
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.setSize(playlist.getUri(trackID), 0);
                                changed = true;
                            }
                        }
                        if (changed)
                        {
                            android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // trackInfoItem must be set before showDialog, because onPrepareDialog for
                // DIALOG_GETTING_TRACK_INFO reads it to choose and start the lookup.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(trackID);
                        if (selectedItem != null)
                        {
                            trackInfoItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Group 11 downloads and then plays. Live streams and items that are not
                // downloadable are skipped. The play intent is wrapped in a PendingIntent with a
                // new request code from RequestCodes.next, since Android matches PendingIntents
                // without their extras and a repeated code would reuse an older one.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(trackID);
                        if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.type.isLiveStream()))
                        {
                            int requestCode = RequestCodes.next();
                            android.content.Intent playIntent = getPlayIntent(trackID, playlist, selectedItem.title);
                            PendingIntent playerIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playerIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(selectedItem.uri, false, true, playerIntent);
                                }
                                else
                                {
                                    // With no bound cache service the same request goes out as a
                                    // DOWNLOAD action intent, with AUTOPLAY true and the pending
                                    // play intent attached.
                                    android.content.Intent intent = new android.content.Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", playerIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                android.widget.Toast.makeText(this, R.string.error_unable_to_start_audio_service, android.widget.Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Group 12 downloads only. It uses the same filter as group 11 and its fallback
                // intent carries AUTOPLAY false with no play intent.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(trackID);
                        if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.type.isLiveStream()))
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(selectedItem.uri);
                            }
                            else
                            {
                                android.content.Intent intent = new android.content.Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 play the row exactly as a tap does.
                case 14:
                case 15:
                    playTrack(trackID);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Group 19 deletes the row's cached copy, either directly or through a DELETE
                // action intent when the cache service is not bound.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(trackID);
                        if (selectedItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.delete(selectedItem.uri);
                            }
                            else
                            {
                                android.content.Intent intent = new android.content.Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Group 13 cancels a download only through a bound cache service; there is no
                // intent fallback for it.
                case 13:
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem selectedItem = playlist.getItem(trackID);
                        if (selectedItem != null)
                        {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The order matters: controls are inflated and wired before the recycler is set up, saved
     * state is restored before the playlist source is chosen, and the playlist may be shown right
     * away or later through a manager broadcast.
     */
    @Override
    public void onCreate(android.os.Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio252458_activity_title);
        android.view.ViewStub musicControlsStub = (android.view.ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            // The stub is replaced by the radio_controls layout. With NO_ID as the inflated id,
            // the inflated root keeps the id from its own layout. If inflation returns null, the
            // stub is hidden.
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(android.view.View.NO_ID);
            android.view.View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null)
            {
                musicControlsStub.setVisibility(android.view.View.GONE);
            }
        }
        // The buttons are looked up lazily and only when not already held; updatePlayPauseButtons
        // does the same later.
        if (playButton == null)
        {
            playButton = (android.widget.ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (android.widget.ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (android.widget.ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (android.support.v7.widget.RecyclerView)findViewById(R.id.recycler);
        // The rows do not change the recycler's size, so fixed size is declared and adapter
        // changes do not trigger a full relayout of the list.
        recyclerView.setHasFixedSize(true);
        layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1)
        {
            themeColor = AppInfo.getAccentColor(this);
        }
        boolean forceReload = false;
        // The keys read here must match those written in onSaveInstanceState, including
        // "LastBad7Html" as spelled.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null item means a lookup was still running when the state was saved, so the
            // playlist is reloaded with no age allowance.
            if (trackInfoItem != null)
            {
                forceReload = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title text back into the title view so it survives rotation.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        android.content.Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh launch, so a rotation does not start the
        // same track again; -1 means no auto-play.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable list is requested from it and any other list is
        // built locally from the resource arrays and shown at once.
        if (!Radio252458_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio252458_track_types, R.array.Radio252458_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                long maxAgeMS;
                // A recreated info dialog or an interrupted lookup asks for a maximum age of 0
                // instead of one day, which is 86,400,000 ms.
                if (showingTrackInfo || (forceReload))
                {
                    maxAgeMS = 0;
                }
                else
                {
                    maxAgeMS = android.text.format.DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAgeMS);
            }
            else
            {
                // The local build uses the same playlist name as expandPlaylist. At this point
                // playlist and audioService are both still null, so getPlaybackMode returns
                // SEQUENTIAL.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio252458/radio_playlist_86";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Radio252458_track_files, R.array.Radio252458_track_titles, R.array.Radio252458_track_descriptions, R.array.Radio252458_track_types);
                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackExpander.shuffleMode = getPlaybackMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // When the manager is busy, a fresh start still works out whether the refresh item is
            // needed. If an expansion is running, progress is requested; since the menu is not
            // built yet, it is recorded in startProgressWhenReady.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio252458_track_types, R.array.Radio252458_track_files);
                if (playlistExpandable)
                {
                    needRefreshAction = true;
                }
            }
            if (Radio252458_PlaylistManager.isExpanding(this))
            {
                expandRefreshAction();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (android.widget.LinearLayout)findViewById(R.id.contentAdLayout));
        // The rotation at creation time is stored in displayRotation.
        android.view.Display display = ((android.view.WindowManager)getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // -1 tells applyToolbarTheme to take the text colour from the toolbar theme, since no
        // palette colour is known yet.
        applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs keyed by DIALOG_GETTING_TRACK_INFO and DIALOG_TRACK_INFO; any other id goes
     * to the superclass.
     */
    @Override
    protected android.app.Dialog onCreateDialog(int id)
    {
        android.app.Dialog dialog = null;
        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
                android.app.ProgressDialog progressDialog = new android.app.ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and clears trackInfoItem, so a
                // later recreation does not restart it. removeDialog drops the cached instance. If
                // no task is running, the dialog only closes and trackInfoItem stays set.
                progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(android.content.DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                // Inflated without a parent because the AlertDialog hosts it. OK and cancel both
                // clear showingTrackInfo, which stops onCreate from treating the dialog as still
                // open after recreation.
                trackInfoView = android.view.LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(android.content.DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new android.content.DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(android.content.DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is always shown as an action when allowed and removed otherwise. The refresh
     * item is kept only when needRefreshAction is set, and a progress request deferred by
     * expandRefreshAction is replayed once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu)
    {
        android.view.MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction)
        {
            android.view.MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                expandRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the content ad into the same container that onCreate used.
        AdManager.loadContentAd(this, (android.widget.LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Cancels an unfinished lookup so its callback cannot touch this destroyed activity. The
        // service reference is dropped here; unbinding already happened in onStop.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for the items marked as handled. The shuffle items change the mode but leave
     * isHandled false, so super also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item)
    {
        boolean isHandled = false;
        switch (item.getItemId())
        {
            // This item always answers with the "no current track" toast.
            case R.id.goto_current_track:
                isHandled = true;
                android.widget.Toast.makeText(this, R.string.no_current_track,
                        android.widget.Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                isHandled = true;
                // The scroll position and player state are saved before expansion replaces the
                // list.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_off:
                // The repeat items work only when a playlist exists; setRepeatMode is called with
                // a null message, so no toast appears.
                if (playlist != null)
                {
                    isHandled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    isHandled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    isHandled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.share:
                isHandled = true;
                String shareText = "";
                // Prefers the service's now-playing text unless it is empty or the no_track
                // placeholder, and appends the URI of a remote item. Example: text T for a remote
                // item gives "listening to T", a space, then the URI.
                if ((audioService != null) && (audioService.hasCurrentTrack()))
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
                    {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isRemote()))
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(currentItem);
                }
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                android.content.Intent sendIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                break;

            case R.id.stop:
                isHandled = true;
                if (audioService != null)
                {
                    android.content.Intent musicIntent = new android.content.Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(musicIntent);
                }
                break;
        }
        if (isHandled)
        {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saves the list position each time the screen leaves the foreground, and resets the flag
        // set by onRetainCustomNonConfigurationInstance.
        saveListState();
        retainingInstance = false;
    }

    /**
     * Fills a dialog each time it is shown. The info dialog gets the stored strings; the progress
     * dialog starts the lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, android.app.Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Only filled while the info dialog is open and its view is inflated. Each
                // optional section below shows its heading, divider and text only when its string
                // is non-empty, and hides all three otherwise.
                if ((showingTrackInfo) && (trackInfoView != null))
                {
                    android.widget.TextView titleView = (android.widget.TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        // A missing or empty title is shown as the track_has_no_title string
                        // instead of a blank line.
                        if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0))
                        {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                        else
                        {
                            titleView.setText(trackInfoTitle);
                        }
                    }
                    android.view.View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    android.view.View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    android.widget.TextView artistTextView = (android.widget.TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(android.view.View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(android.view.View.VISIBLE);
                        }
                        if (artistTextView != null)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(android.view.View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(android.view.View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(android.view.View.GONE);
                        }
                        if (artistTextView != null)
                        {
                            artistTextView.setVisibility(android.view.View.GONE);
                        }
                    }

                    android.view.View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    android.view.View albumLine = trackInfoView.findViewById(R.id.album_line);
                    android.widget.TextView albumTextView = (android.widget.TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(android.view.View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(android.view.View.VISIBLE);
                        }
                        if (albumTextView != null)
                        {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(android.view.View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(android.view.View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(android.view.View.GONE);
                        }
                        if (albumTextView != null)
                        {
                            albumTextView.setVisibility(android.view.View.GONE);
                        }
                    }
                    android.view.View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    android.view.View yearLine = trackInfoView.findViewById(R.id.year_line);
                    android.widget.TextView yearTextView = (android.widget.TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(android.view.View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(android.view.View.VISIBLE);
                        }
                        if (yearTextView != null)
                        {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(android.view.View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(android.view.View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(android.view.View.GONE);
                        }
                        if (yearTextView != null)
                        {
                            yearTextView.setVisibility(android.view.View.GONE);
                        }
                    }
                    android.view.View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    android.view.View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    android.widget.TextView shoutcastTextView = (android.widget.TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(android.view.View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(android.view.View.VISIBLE);
                        }
                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(android.view.View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(android.view.View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(android.view.View.GONE);
                        }
                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setVisibility(android.view.View.GONE);
                        }
                    }
                    android.view.View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    android.view.View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    android.widget.TextView descriptionTextView = (android.widget.TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(android.view.View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(android.view.View.VISIBLE);
                        }
                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(android.view.View.VISIBLE);

                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling earlier would be clamped to the old content height.
                            // It is done only when the description section is shown.
                            final android.widget.ScrollView scrollView = (android.widget.ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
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
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(android.view.View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(android.view.View.GONE);
                        }
                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setVisibility(android.view.View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Copied into a final local so the callbacks below keep the item even after
                // trackInfoItem is cleared.
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        // A live stream whose URI differs from the last failing one starts
                        // StreamInfoTask2. A repeat of the failing URI skips the network and shows
                        // empty stats straight away.
                        boolean isNewHtml = isNewBadHtml(audioItem.uri);
                        if (isNewHtml)
                        {
                            trackInfoItem = audioItem;
                            com.mivorio.dev542436.app514676.StreamInfoTask2 streamStatsTask = new com.mivorio.dev542436.app514676.StreamInfoTask2(new com.mivorio.dev542436.app514676.StreamInfoTask2.DownloadListener2()
                            {
                                @Override
                                public void onStreamStats(StreamStats stats)
                                {
                                    // On success the pending item is cleared, and the bad-URI
                                    // record is cleared because this stream answered.
                                    trackInfoItem = null;
                                    showTrackInfo(audioItem, stats);
                                    lastBadHtml = null;
                                }

                                @Override
                                public void onError(String uri, int code)
                                {
                                    // Only IO and parse errors mark the URI as bad. Other codes
                                    // still remove the dialog and show a toast, but a later
                                    // attempt fetches again.
                                    if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE)
                                    {
                                        lastBadHtml = uri;
                                    }
                                    infoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    android.widget.Toast.makeText(Radio252458.this, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
                                }
                            });
                            infoTask = streamStatsTask;
                            streamStatsTask.execute(audioItem.uri);
                        }
                        else
                        {
                            showTrackInfo(audioItem, StreamStats.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = audioItem;
                        com.mivorio.dev542436.app514676.TrackInfoListener listener = new com.mivorio.dev542436.app514676.TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo info)
                            {
                                trackInfoItem = null;
                                infoTask = null;
                                showTrackInfo(audioItem, info);
                            }
                        };
                        // Assets are opened through an AssetFileDescriptor. The playlist folder is
                        // put in front of the name, so folder "radio" and uri "a.mp3" give
                        // "radio/a.mp3"; a null or empty folder leaves the uri as it is.
                        if (audioItem.isAsset())
                        {
                            com.mivorio.dev542436.app514676.AssetInfoTask assetInfoTask = new com.mivorio.dev542436.app514676.AssetInfoTask(listener);
                            infoTask = assetInfoTask;
                            try
                            {
                                String fileName = audioItem.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                if ((folderName != null) && (!"".equals(folderName)))
                                {
                                    fileName = folderName + "/" + fileName;
                                }
                                android.content.res.AssetFileDescriptor afd = getAssets().openFd(fileName);
                                assetInfoTask.execute(afd);
                            }
                            catch (java.io.IOException e)
                            {
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            String message = getString(R.string.error_getting_track_info, audioItem.title);
                                            android.widget.Toast.makeText(Radio252458.this, message, android.widget.Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Items that are neither live streams nor assets are read from their
                            // URI by StreamInfoTask.
                            com.mivorio.dev542436.app514676.StreamInfoTask streamInfoTask = new com.mivorio.dev542436.app514676.StreamInfoTask(listener);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(audioItem.uri);
                        }
                    }
                }
                else
                {
                    // No pending item, for example after a cancel cleared it. The dialog removal
                    // and error toast run on a later turn of the main loop, not inside this
                    // prepare callback.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                android.widget.Toast.makeText(Radio252458.this, R.string.error_getting_track_info, android.widget.Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1, 2 and 3 are the context-menu groups that setRingtoneWithPermission used
        // for the storage request, and each maps to its RingtoneManager type.
        switch (requestCode)
        {
            case 1:
                // An empty grantResults array means the request was interrupted, and it is treated
                // as a refusal. permissionTrackIndex still holds the track position saved by
                // setRingtoneWithPermission.
                if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(permissionTrackIndex, android.media.RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(permissionTrackIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(permissionTrackIndex, android.media.RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, whether granted, refused or forwarded
        // to super, so it cannot be applied twice.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only an expandable list is refreshed on return. EXPANDED expands again and SAVED reloads
        // with a one-day age limit; any other status leaves the list alone.
        if (playlistExpandable)
        {
            com.mivorio.dev542436.app514676.AdManager.refresh();
            com.mivorio.dev542436.app514676.PlaylistStatus status = Radio252458_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(android.text.format.DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(android.os.Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public java.lang.Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is kept across a configuration change; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(android.os.Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The pending item is written only when set, so a missing key on restore means no lookup
        // was running.
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise the stored value is left out of the bundle.
        if ((showingTrackInfo) && (trackInfoView != null))
        {
            android.view.View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putString("StatusText", statusText);

    }

    /**
     * Binding with BIND_AUTO_CREATE creates the service if needed, and the result arrives in
     * serviceConnection. The receivers registered here must be unregistered in onStop.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        // The player type is read again on every start, so a preference change made elsewhere
        // applies when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            android.content.Intent musicServiceIntent = new android.content.Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);
            musicServiceIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
            bindService(musicServiceIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            android.content.IntentFilter filter = new android.content.IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            android.content.IntentFilter filter = new android.content.IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            android.content.IntentFilter filter = new android.content.IntentFilter("com.mivorio.dev542436.app514676.Radio252458.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252458.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252458.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev542436.app514676.Radio252458.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Uses any service reference left from an earlier connection. On the first start it is
        // still null and the call does nothing until onServiceConnected.
        updateNowPlaying();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable)
        {
            // The list is saved only when the manager is not already saving or expanding, so two
            // writes to the same file do not overlap.
            if (!Radio252458_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }
        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        // Unbinds only when connected; both binding flags are cleared so the next onStart binds
        // again.
        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Stops the one-second progress callbacks while the screen is hidden.
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        // The cached views are dropped so the next update looks them up again. A null
        // trackTitleView also makes updateNowPlaying refresh the title.
        trackTitleView = null;
        seekBar = null;
        collapseRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int mutedColor)
    {
        // -1 means the palette found no vibrant colour, and the controls keep their background.
        // The muted colour is always passed on as the text colour.
        if (vibrantColor != -1)
        {
        toolbarColor = vibrantColor;
        android.widget.LinearLayout layout = (android.widget.LinearLayout)findViewById(R.id.music_controls);
        if (layout != null)
        {
            layout.setBackgroundColor(toolbarColor);
        }
        }
        applyToolbarTheme(mutedColor);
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

    private int displayRotation = -1;
    /**
     * Chooses the text colour: an explicit muted colour wins, otherwise the toolbar theme's text
     * colour is used. If neither exists the previous textColor stays. The colour then tints the
     * play, pause and stop icons and the title and time text.
     */
    private void applyToolbarTheme(int mutedColor)
    {
        if (mutedColor == -1)
        {
            int themeID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeID != 0)
            {
                mutedColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeID));
                textColor = mutedColor;
            }
        }
        else
        {
            textColor = mutedColor;
        }
        tintColor = textColor;
        int themeID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeID != 0)
        {
            // The tint falls back to textColor when the theme gives no accent colour.
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeID), textColor);
        }
        android.widget.ImageView imageButton = (android.widget.ImageView)findViewById(R.id.play);
        if (imageButton != null)
        {
            imageButton.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageButton = (android.widget.ImageView)findViewById(R.id.pause);
        if (imageButton != null)
        {
            imageButton.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        android.widget.TextView textView = (android.widget.TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(textColor);
        }
        textView = (android.widget.TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(textColor);
        }
        imageButton = (android.widget.ImageView)findViewById(R.id.stop);
        if (imageButton != null)
        {
            imageButton.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The context-menu group (1, 2 or 3) and track position of a ringtone request that is waiting
     * on a permission step; -1 in both means none.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Stores the request in permissionRequestCode and permissionTrackIndex before any check. The
     * permission answer arrives later in onRequestPermissionsResult, and that callback gets only
     * the request code. trackIndex is the track position chosen in the context menu, and
     * permissionRequest is the menu group 1, 2 or 3.
     */
    private void setRingtoneWithPermission(int permissionRequest, int trackIndex)
    {
        permissionRequestCode = permissionRequest;
        permissionTrackIndex = trackIndex;
        // If storage access is missing and Android asks for an explanation, a confirm dialog comes
        // first; its OK button requests the permission with the group as the request code, which
        // onRequestPermissionsResult maps back. Without the explanation the request is made
        // directly.
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != android.content.pm.PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String rationaleMessage = getString(R.string.file_save_permission_request);
                showConfirmDialog(rationaleMessage, new android.content.DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case android.content.DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            case android.content.DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio252458.this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new android.content.DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(android.content.DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
            }
        }
        else
        {
            int setType;
            // With the permission already granted, the group maps directly to a RingtoneManager
            // type. A code outside 1 to 3 sets nothing, and the pending fields are cleared in
            // either case.
            switch (permissionRequestCode)
            {
                case 1:
                    setType = android.media.RingtoneManager.TYPE_RINGTONE;
                    setRingtone(permissionTrackIndex, setType);
                    break;
                case 2:
                    setType = android.media.RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(permissionTrackIndex, setType);
                    break;
                case 3:
                    setType = android.media.RingtoneManager.TYPE_ALARM;
                    setRingtone(permissionTrackIndex, setType);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    private boolean retainingInstance;
    /**
     * Item whose info lookup is pending. It is saved in the bundle, so a recreated activity knows
     * a lookup was interrupted.
     */
    AudioItem trackInfoItem;
    /**
     * Track index from the launch intent, played once the service and the list are both ready; -1
     * means none.
     */
    private int autoPlayTrack = -1;
    /**
     * When set, the first track is played once the service connects or the list is refreshed; it
     * is cleared after one attempt.
     */
    private boolean autoPlayPending;
    /**
     * The text last put in the title view. It is saved in the bundle and compared with the
     * no_track placeholder by the service receiver.
     */
    private String statusText;

    /**
     * Clears the pending lookup first, so a recreation after this point does not restart it. Then,
     * on the main looper, it swaps the progress dialog for the info dialog. Artist, album and year
     * come from a file's tags; a stream has none.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info)
    {
        // Only a StreamStats result gets the listener and bitrate section; other TrackInfo results
        // leave stats null.
        final StreamStats stats = info instanceof StreamStats ? (StreamStats) info : null;
        infoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Build out the full title.
                    if ((stats != null) && (stats != com.mivorio.dev542436.app514676.StreamStats.empty()))
                    {
                        final String newLine = System.getProperty("line.separator");

                        // Title
                        String statsTitle = stats.getSongTitle();
                        // An empty song title keeps the item title. Otherwise they are joined with
                        // a blank line, so "Radio X" and "Tune" become "Radio X", an empty line,
                        // then "Tune".
                        if (statsTitle.length() == 0)
                        {
                            trackInfoTitle = item.title;
                        }
                        else
                        {
                            trackInfoTitle = item.title + newLine + newLine + statsTitle;
                        }
                        // Status
                        int res;
                        // Any non-zero status counts as online.
                        if (stats.status != 0)
                        {
                            res = R.string.metadata_status_online;
                        }
                        else
                        {
                            res = R.string.metadata_status_offline;
                        }
                        String statusLine = getString(res);
                        // Current listeners
                        String currentListeners = getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
                        // Peak listeners
                        String peakListeners = getString(R.string.metadata_peak_listeners, stats.peakListeners);
                        // Max listeners
                        String maxListeners = getString(R.string.metadata_max_listeners, stats.maxListeners);
                        // Bit rate
                        String bitRate = getString(R.string.metadata_bitrate, stats.bitrate);

                        // The five lines are joined with the platform line separator and shown in
                        // the trackInfoShoutcast section.
                        trackInfoShoutcast = statusLine + newLine + currentListeners + newLine + peakListeners + newLine + maxListeners + newLine + bitRate;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // A null info leaves these fields empty, which hides their sections in
                    // onPrepareDialog.
                    trackInfoArtist = info != null ? info.artist : "";
                    trackInfoAlbum = info != null ? info.album : "";
                    trackInfoYear = info != null ? info.year : "";
                    trackInfoDescription = item.description;
                    // New info always starts scrolled to the top, and showingTrackInfo lets
                    // onPrepareDialog fill the dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio252458.this.showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml. Example: with lastBadHtml U,
     * asking for U gives false and asking for V gives true; a null URI also gives false.
     */
    private boolean isNewBadHtml(String newHtml)
    {
        return ((newHtml != null) && (!newHtml.equals(lastBadHtml)));
    }

    /**
     * Asks the manager to read Radio252458_playlist.json with the given age limit. The answer
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMS)
    {
        android.content.Intent intent = new android.content.Intent("com.mivorio.dev542436.app514676.Radio252458.PlaylistManager.action.LOAD", null, this, Radio252458_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252458_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    /**
     * The seed list is placed in the manager's static slot before startService sends the expand
     * request with the resource array ids, the file name and the save-after-expanding flag.
     * Refresh progress is shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING status collapses it.
     */
    private void expandPlaylist()
    {
        android.content.Intent intent = new android.content.Intent("com.mivorio.dev542436.app514676.Radio252458.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio252458_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio252458/radio_playlist_86";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio252458_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252458_track_files);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252458_track_titles);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252458_track_descriptions);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252458_track_types);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252458_playlist.json");
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        expandRefreshAction();
    }

    /**
     * The first call creates the adapter; later calls only give it the new list. The saved scroll
     * position is restored after either.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252458));
        }
        else
        {
            com.mivorio.dev542436.app514676.PlaylistAdapter listAdapter = (com.mivorio.dev542436.app514676.PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null)
            {
                listAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null)
        {
            if (audioService != null)
            {
                // An auto-play index from the intent plays only if the service is stopped, or
                // paused on a different playlist, so a track this screen already owns is not
                // restarted. The index is used up either way.
                if (autoPlayTrack >= 0)
                {
                    boolean playlistNeedsLoad = !playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && playlistNeedsLoad))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else
                {
                    // With no index, a pending auto-play starts track 0 under the same condition.
                    // Without one the method returns here.
                    if (!autoPlayPending)
                    {
                        return;
                    }
                    boolean playlistNeedsLoad = !playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && playlistNeedsLoad))
                    {
                        playTrack(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    private void savePlaylist()
    {
        // The list goes to the manager through its static slot before the save request is sent.
        Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252458.PlaylistManager.action.SAVE", null, this, Radio252458_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252458_playlist.json");
        Radio252458_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Carries the service's current track and player state over to a freshly loaded playlist.
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // Index matching happens only when the service holds a different object than the
                // activity. If that object is a different logical playlist, the method returns and
                // the service keeps its own list.
                if (!servicePlaylist.equals(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service's own cursor is used if it still points at the service's current
                    // item. Otherwise the item is looked up in the new list, first as an item and
                    // then by URI. Example: index 3 no longer matches, indexOf gives -1,
                    // indexOfUri gives 5, and the new cursor becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied and the service receives the new list even when the
                // matching above was skipped.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean isCachedFileAvailable(String fileName)
    {
        // True only with a bound cache service, a non-empty name, and a file that exists at the
        // service's cache path for that name.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && (new java.io.File(audioCacheService.getCachePath(fileName))).exists();
    }

    /**
     * Below Android 6 there is no separate write-settings permission, so it counts as granted.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            canWrite = android.provider.Settings.System.canWrite(this);
        }
        return canWrite;
    }
    private android.content.SharedPreferences getAudioPreferences()
    {
        // The shared preference file where the shuffle and repeat choices are stored.
        return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", android.content.Context.MODE_PRIVATE);
    }
    /**
     * Handles the service's state, position, now-playing and error broadcasts. Every broadcast is
     * ignored unless the service is playing this screen's playlist, so another screen's playback
     * cannot change these controls.
     */
    public class AudioServiceReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent)
        {
            String action = intent.getAction();
            if (!isCurrentPlaylist())
            {
                return;
            }
            if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
                intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                // States without a case here only lead to the row redraw below.
                com.mivorio.dev542436.app514676.AudioService.PlaybackState state = com.mivorio.dev542436.app514676.AudioService.PlaybackState.valueOf(stateText);
                switch (state)
                {
                    // Playing shows the pause button and stops blinking. The time text is made
                    // visible again because the blink may have left it hidden.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if ((blinkTimer != null) && (timeCurrentView != null))
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(android.view.View.VISIBLE);
                        }
                        break;
                    // Paused makes the elapsed time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }

                        break;
                    // Stopped resets the seek bar and time to 0:00. The title is blanked unless it
                    // already shows the no_track placeholder.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (android.widget.SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinkTimer != null) && (timeCurrentView != null))
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(android.view.View.VISIBLE);
                        }
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button, and
                    // resets the progress as a new track begins.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinkTimer != null) && (timeCurrentView != null))
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(android.view.View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }
                // All rows are redrawn so their playing marks follow the new state.
                android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action))
            {
                // The SEEK_POSITION value goes to the seek bar when one exists, and is always
                // shown as formatted time.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Text arriving while the service is
                // stopped and the title shows something else is blanked, which keeps a stopped
                // player from showing a stale title.
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if ((audioService != null) && (audioService.getState() == com.mivorio.dev542436.app514676.AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a broadcast without one changes nothing.
                String error = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Brings cache records in line with files on disk and with playback in the background, and
     * reports through its result whether rows need redrawing. Its activity field must be set
     * before execute.
     */
    final class SyncCacheTask extends android.os.AsyncTask
    {
        Radio252458 activity;

        @Override
        protected final Object doInBackground(Object[] objects)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean haveUpdatedView = false;
            if ((currentPlaylist != null) && (activity.audioCacheService != null))
            {
                // Cache settings are read once per pass, so a change during the pass applies on
                // the next one.
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Rows are matched against the service's current item only when the service is
                    // playing this playlist; otherwise AudioItem.empty() is compared instead.
                    com.mivorio.dev542436.app514676.AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on every pass through the loop, so the cancel in
                    // onStop ends the walk early.
                    for (int i = 0; (i < count) && (!isCancelled()); i++)
                    {
                        com.mivorio.dev542436.app514676.AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uriString = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasEntry(uriString))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uriString);
                                // A cached flag is cleared when caching is off or the file is
                                // gone. A DOWNLOADED record without the flag gets the flag if its
                                // file exists, otherwise it goes back to NONE.
                                if (cacheItem.cached)
                                {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setFlag(uriString, false);
                                        haveUpdatedView = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setFlag(uriString, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(uriString, CacheItem.CacheState.NONE);
                                    }
                                    haveUpdatedView = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued download starts only when auto-download is on and the
                                // item is downloadable and not live. PLAYING or STREAMING left on
                                // a row that is not the service's current one is reset to STOPPED.
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
                                    {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                        && ((!isServicePlaylist) || (!isCurrentItem)))
                                {
                                    activity.audioCacheService.setState(uriString, CacheItem.CacheState.STOPPED);
                                    haveUpdatedView = true;
                                }
                            }
                            // The current row's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other state leaves it as it
                            // is.
                            if (isServicePlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setState(uriString, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(uriString, CacheItem.CacheState.PLAYING);
                                    }
                                    haveUpdatedView = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setState(uriString, CacheItem.CacheState.PAUSED);
                                    haveUpdatedView = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run; playback states are not touched.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++)
                    {
                        com.mivorio.dev542436.app514676.AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uriString = audioItem.uri;
                            if (activity.audioCacheService.hasEntry(uriString))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uriString);
                                if (cacheItem.cached)
                                {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setFlag(uriString, false);
                                        haveUpdatedView = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setFlag(uriString, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(uriString, CacheItem.CacheState.NONE);
                                    }
                                    haveUpdatedView = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(haveUpdatedView);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // No redraw after a cancel, because the activity may already be stopped.
            boolean haveUpdatedView = ((Boolean)result).booleanValue();
            if (isCancelled())
            {
                return;
            }
            if (haveUpdatedView)
            {
                if (activity.recyclerView != null)
                {
                    android.support.v7.widget.RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {

        }
    }

    /**
     * Each tick switches the time text between visible and invisible. Starting from false, the
     * first tick hides the text and sets the flag so the next one shows it. Started on Paused;
     * stopped on play, stop, preparing and in onStop.
     */
    private com.mivorio.dev542436.app514676.BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {

        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility((blinkVisible) ? (android.view.View.VISIBLE) : (android.view.View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Exactly one of play and pause is shown. Pause appears only when playback is running and the
     * service is playing this screen's playlist.
     */
    private void updatePlayPauseButtons(boolean isRunning)
    {
        boolean playing = (isRunning && isCurrentPlaylist());
        if (playButton == null)
        {
            playButton = (android.widget.ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(playing ? android.view.View.GONE : android.view.View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (android.widget.ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(playing ? android.view.View.VISIBLE : android.view.View.GONE);
        }
    }
    private boolean isCurrentPlaylist()
    {
        // True only when a service is bound and it holds the same logical playlist as this screen.
        // Every receiver and control update depends on this check.
        return ((audioService != null) && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    private void setTrackTitle(String titleText)
    {
        // statusText is updated even when no title view is found, so the text is still saved and
        // compared later.
        statusText = titleText;
        if (trackTitleView == null)
        {
            trackTitleView = (android.widget.TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(titleText);
        }
    }

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(android.content.ComponentName name, android.os.IBinder binder)
        {
            // The binder carries a reference to the service object; it is read once and kept.
            audioCacheService = (AudioCacheService) ((com.mivorio.dev542436.app514676.ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;
            // The shared cache index is loaded first and then switched to this screen's own index
            // file, so cache lookups for these tracks use Radio252458_cache.dat.
            audioCacheService.preload("audio_cache.dat");
            audioCacheService.switchTo("Radio252458_cache.dat");
        }
        @Override
        public void onServiceDisconnected(android.content.ComponentName name)
        {
            // A disconnect clears the bound flag and pendingLoader; the service reference itself
            // is kept.
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(android.content.ComponentName name, android.os.IBinder binder)
        {
            // Once connected, the controls are refreshed and a paused track starts blinking, but
            // only when the service is playing this list.
            audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if ((audioService != null) &&
                    (isCurrentPlaylist()) &&
                    (audioService.getState() == AudioService.PlaybackState.Paused))
                {
                    if (blinkTimer != null)
                    {
                        blinkTimer.start();
                    }

            }
            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service holding a non-empty list of the same playlist has its object
                    // adopted, so this screen and the service share one list from here on. A
                    // service with no list or an empty one receives this screen's list. A
                    // different non-empty list is left alone.
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                    {
                        if (playlist.isSamePlaylist(servicePlaylist))
                        {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            com.mivorio.dev542436.app514676.PlaylistAdapter listAdapter = (com.mivorio.dev542436.app514676.PlaylistAdapter) recyclerView.getAdapter();
                            if (listAdapter != null)
                            {
                                listAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    // Auto-play requested before the connection existed runs now. An explicit
                    // index wins over the pending start of track 0, and both are used up.
                    if (autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending)
                    {
                        int trackIndex = 0;
                        playTrack(trackIndex);
                        autoPlayPending = false;
                    }
                }
            }
        }
        @Override
        public void onServiceDisconnected(android.content.ComponentName name)
        {
            serviceBound = false;
        }
    };
    /**
     * The cursor moves first, then the item is read from the adapter at the same index. With no
     * adapter or no item nothing is sent, but the cursor stays moved. recyclerView must already be
     * set.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = ((listAdapter != null) ? (AudioItem) listAdapter.getItem(trackIndex) : (null));
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                android.content.Intent intent = new android.content.Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Dropping the cached title view makes the following updateNowPlaying rewrite the
                // title from the service.
                trackTitleView = null;
                // Binding again here covers a play started before the connection existed; the play
                // intent doubles as the bind intent.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog
     * switch on them.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    private android.widget.TextView timeCurrentView;
    private android.widget.TextView trackTitleView;
    /**
     * Looks up the time view lazily, so it is found again after onStop drops the cached
     * references.
     */
    private void setCurrentTimeText(String newText)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (android.widget.TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(newText);
        }
    }

    private android.widget.ImageButton pauseButton;
    private android.widget.ImageButton stopButton;
    private android.widget.ImageButton playButton;

    /**
     * Acts only while the service is playing this screen's playlist. The title is rewritten only
     * when the title view reference is empty, which happens after playTrack or onStop. A position
     * of -1 is shown as 0:00.
     */
    private void updateNowPlaying()
    {
        if ((audioService != null) && (isCurrentPlaylist()))
        {
            if (audioService.hasCurrentTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1)
                {
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                else
                {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null)
                    {
                        // Any queued update is removed before a new one is posted, so repeated
                        // calls keep a single one-second chain running.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Posts itself again every second while the service is playing and stops when it is not. With
     * a seek bar it updates both the bar and the time; without one only the time text changes.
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
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * One Toast is reused, so quick mode changes replace the text instead of queuing several
     * toasts. Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private android.widget.Toast toast = null;

    private android.widget.SeekBar seekBar;
    /**
     * Sets the mode on both the activity's and the service's list, which may be one shared object.
     * It is written to PLAYLIST_MODE with a synchronous commit, and a toast appears only when a
     * message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = newMode;
        }
        Playlist servicePlaylist = ((audioService != null) ? (audioService.getPlaylist()) : (null));
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = newMode;
        }
        android.content.SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            android.content.SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode newMode, String message)
    {
        // Repeat goes through the service's own setter and also onto the activity's list, then is
        // written to REPEAT_MODE.
        if (audioService != null)
        {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = newMode;
        }
        android.content.SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            android.content.SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid position, a non-null item,
     * not a live stream, and a telephony radio for the ringtone type only. Each failed check ends
     * with a toast. Notification and alarm sounds do not need the radio.
     */
    private void setRingtone(int position, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            AudioItem item = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
                        android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasCellular())
                    {
                        if (ringtoneType == android.media.RingtoneManager.TYPE_RINGTONE)
                        {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    // The work is done by SetRingtoneService with the item, the playlist folder
                    // and the chosen type; its results arrive as RINGTONE_SET or ERROR broadcasts
                    // to SetRingtoneReceiver.
                    android.content.Intent intent = new android.content.Intent(this, com.mivorio.dev542436.app514676.SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else
                {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                String message = getString(R.string.error_no_playlist);
                android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
            android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the share text. Example: title "Song", artist "A", no album, year "1999" gives "Song
     * (A, 1999)"; a remote item then gets a space and its URI. An item without a title uses its
     * URI alone. The result is always passed through the listening_to format, with an empty string
     * for a null item.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String audioTitle = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0))
            {
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                String artist = audioItem.artist;
                if ((artist != null) && (artist.length() > 0))
                {
                    hasArtist = true;
                }
                String album = audioItem.album;
                if ((album != null) && (album.length() > 0))
                {
                    hasAlbum = true;
                }
                String year = audioItem.year;
                if ((year != null) && (year.length() > 0))
                {
                    hasYear = true;
                }
                // The brackets appear only when at least one of artist, album and year is present,
                // and the parts present are joined with ", ".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            title += album;
                            if (hasYear)
                            {
                                title += ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                if (audioItem.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                audioTitle = title;
            }
            else
            {
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0))
                {
                    audioTitle = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, audioTitle);
    }

    /**
     * Records the pending request, then explains why write-settings access is needed. OK opens the
     * system screen for this package with request code 50, and onActivityResult resumes from
     * there. Cancel, the negative button and back all clear the request.
     */
    private void requestWriteSettingsPermission(int permissionRequest, int trackIndex)
    {
        permissionRequestCode = permissionRequest;
        permissionTrackIndex = trackIndex;
        String rationaleMessage = getString(R.string.write_settings_permission_request);
        showConfirmDialog(rationaleMessage, new android.content.DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case android.content.DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                    case android.content.DialogInterface.BUTTON_POSITIVE:
                        android.content.Intent intent = new android.content.Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(android.net.Uri.parse("package:com.mivorio.dev542436.app514676"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        }, new android.content.DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(android.content.DialogInterface dialog)
            {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing by
     * back goes to the cancel listener.
     */
    private void showConfirmDialog(String text, android.content.DialogInterface.OnClickListener ioListener, android.content.DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, ioListener)
                .setNegativeButton(android.R.string.cancel, ioListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other value.
     * setRingtone only passes types that came through the group 1 to 3 mapping.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int typeNameResource;
        switch (ringtoneType)
        {
            case android.media.RingtoneManager.TYPE_RINGTONE:
                typeNameResource = R.string.ringtone;
                break;
            case android.media.RingtoneManager.TYPE_NOTIFICATION:
                typeNameResource = R.string.notification_sound;
                break;
            case android.media.RingtoneManager.TYPE_ALARM:
                typeNameResource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeNameResource);
    }
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Created with the thread that constructs the activity, which is the main thread, so runnables
     * posted from task callbacks touch dialogs and views on the UI thread.
     */
    private final android.os.Handler handler = new android.os.Handler();

    /**
     * A device reporting PHONE_TYPE_NONE has no telephony radio. If no TelephonyManager is
     * available at all, a radio is assumed.
     */
    private boolean hasCellular()
    {
        boolean cellularAvailable = false;
        android.telephony.TelephonyManager tm;
        tm = (android.telephony.TelephonyManager) getSystemService(android.content.Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            int phoneType = tm.getPhoneType();
            if (phoneType != android.telephony.TelephonyManager.PHONE_TYPE_NONE)
            {
                cellularAvailable = true;
            }
        }
        else
        {
            cellularAvailable = true;
        }
        return cellularAvailable;
    }

    private static boolean isExternalStorageMounted()
    {
        String state = android.os.Environment.getExternalStorageState();
        return android.os.Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Builds the PLAY request for AudioService with the track index, player type 3, the playlist
     * id and the manager's prefix, plus the title when it is non-empty. It also attaches a pending
     * intent, with its own new request code, that reloads the saved playlist file.
     */
    private android.content.Intent getPlayIntent(int trackIndex, Playlist playlist, String title)
    {
        android.content.Intent serviceIntent = new android.content.Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this, AudioService.class);
        serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
        serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
        if (playlist != null)
        {
            serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", playlist.id);
        }
        serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", Radio252458_PlaylistManager.getPrefix());

        if ((title != null) && (!title.isEmpty()))
        {
            serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);
        }

        android.content.Intent loadIntent = Radio252458_PlaylistManager.loadIntent(this, "Radio252458_playlist.json");
        PendingIntent playlistPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
        serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);

        return serviceIntent;
    }
    /**
     * Cleared when the cache service disconnects.
     */
    private StreamInfoTask2 pendingLoader;

    private void restoreListPosition()
    {
        // getPreferences uses a file tied to this activity class. The list scrolls to the saved
        // first row, or to row 0 when nothing was saved.
        android.content.SharedPreferences preferences = getPreferences(android.content.Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int firstVisible = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    private void saveListState()
    {
        if (layoutManager != null)
        {
            // NO_POSITION (-1) appears when no row is fully visible, such as with an empty list,
            // and is stored as 0 so restoreListPosition gets a valid row.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == android.support.v7.widget.RecyclerView.NO_POSITION)
            {
                firstVisible = 0;
            }
            android.content.SharedPreferences preferences = getPreferences(android.content.Context.MODE_PRIVATE);
            if (preferences != null)
            {
                android.content.SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        // playerState must not be null here, because name() is called on it.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private static String getEventName()
    {
        // Returns a lowercase name.
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio252458_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver
    {

        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent)
        {

        }
    }

    /**
     * Closes the refresh progress view if it exists and also drops any deferred request, so a
     * rebuilt menu does not show progress again.
     */
    private void collapseRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    /**
     * If the refresh item exists, progress shows now; otherwise the request is stored and
     * onCreateOptionsMenu shows it once the menu is built.
     */
    private void expandRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }
    /**
     * Handles the manager's results: a loaded list is adopted and saved again, a missing list
     * triggers an expansion from resources, an expanded list is adopted, and an expansion error
     * hides the progress.
     */
    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.Radio252458.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean playlistNeedsLoad = false;
                // Worked out before the list is replaced: the service needs the new list when it
                // has none or still holds this screen's old playlist.
                if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    playlistNeedsLoad = true;
                }
                // Repeat comes from the old list and shuffle from getPlaybackMode, which also
                // reads the old list; both must be read before the field is reassigned.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist newPlaylist = Radio252458_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // Repeat keeps the current list's mode on load.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order: match the service's position first, then redraw, then save, so the
                    // saved file and the rows both show the synced cursor.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (playlistNeedsLoad)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if ((audioService != null) && (isCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev542436.app514676.Radio252458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be loaded, so one is built from the resource arrays and
                // saved after expanding.
                expandPlaylist();
            }
            else if ("com.mivorio.dev542436.app514676.Radio252458.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playlistNeedsLoad = false;
                if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    playlistNeedsLoad = true;
                }

                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist newPlaylist = Radio252458_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    // Same adoption as the loaded case, but without saving, since the expand
                    // request already asked the manager to save.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    if (playlistNeedsLoad)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                collapseRefreshAction();
            }
            else if ("com.mivorio.dev542436.app514676.Radio252458.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.mivorio.dev542436.app514676.Radio252458.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws on a status name that PlaylistStatus does not define. Only
                    // ERROR_EXPANDING hides the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();

                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    /**
     * The activity's list wins even when its mode is null, then the service's mode; SEQUENTIAL is
     * used only when neither exists.
     */
    private com.mivorio.dev542436.app514676.Playlist.ShuffleMode getPlaybackMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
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

}
