/*
 * An activity that lists radio tracks in a RecyclerView and controls playback through a bound
 * AudioService. Button taps and menu choices become intents for that service. Local broadcasts
 * from the service and from Radio252395_PlaylistManager come back through receivers that update
 * the title, time, seek bar, play/pause buttons and the list. Expandable playlists are loaded,
 * expanded and saved by the manager, which passes results through its static loaded-playlist slot.
 * Receivers and the service binding live only between onStart and onStop, so any code reading
 * audioService has to cope with null.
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
 * One instance handles three kinds of input: control-button clicks, row taps and row context
 * menus. setupList passes this same object to PlaylistAdapter for each of its three listener
 * roles.
 */
public class Radio252395 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by every instance of this screen. It is used only by isParentReachable, which asks it
     * about the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

	private static boolean enabled = true;
	/**
	 * Holds -1 until onCreate resolves it through AppInfo.getAccentColor. It is passed to
	 * AppInfo.getAppName when share text falls back to the app name.
	 */
	int themeAccent = -1;

	/**
	 * These two fields carry a ringtone, notification or alarm request across the asynchronous
	 * settings and storage permission flows. A value of -1 in either means nothing is pending.
	 * Every grant, denial, cancel and completion path resets both to -1.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;

	/**
	 * Set from the toolbar swatch's primary colour and painted onto the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * applyColors overwrites this whenever it is given a colour, or finds a toolbar theme when
	 * called with -1. Otherwise the initial value is what gets applied to the control icons and
	 * texts.
	 */
	private int toolbarThemeColor = -536870913;
	private int themedColor = -536870913;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is created lazily and reused by showToast. Repeated shuffle or repeat changes
	 * therefore replace the visible text instead of queueing new toasts.
	 */
	private Toast toast = null;

	/**
	 * The last string passed to setTrackTitle. It is saved in the instance state bundle. The
	 * Stopped state and the now-playing-text handler compare it against the no_track string to
	 * decide whether to blank the title.
	 */
	private String statusText;

	/**
	 * Null until onServiceConnected runs. serviceBinding blocks a second bindService while one
	 * bind is still pending. onStop clears both flags after unbinding.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Cancelled and dropped in onStop, so a pass over the cache doesn't outlive the visible
	 * screen.
	 */
	private Radio252395.CacheSyncTask cacheSyncTask;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * These fields hold the text of the track info dialog (id 2). setTrackInfo fills them and
	 * onSaveInstanceState persists them, so the dialog can be prepared again with the same content
	 * after the activity is recreated.
	 */
	boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * The item whose info is being fetched while the progress dialog (id 3) is up. It is parcelled
     * into the saved state, so onCreate can tell that a fetch was in flight.
     */
    AudioItem pendingItem;
	int trackInfoScrollY;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy. It is cleared once a result is shown.
     */
    TrackInfoTask loadTask;
    /**
     * The URL whose stream info fetch last failed with an IO or parse error. canLoadStreamInfo
     * skips that URL, so opening the dialog again shows it without stream statistics instead of
     * retrying.
     */
    volatile String lastBadHtml;
    private TrackInfoLoader trackInfoLoader;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set true whenever the
     * playlist is expandable.
     */
    private boolean needRefresh;

	private Playlist playlist;
	private boolean playlistExpandable;
    /**
     * When true, setupList or the service connection plays track 0 once and then clears it.
     * onCreate resets it to false.
     */
    private boolean pendingAutoPlay;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean changingConfig;

	/**
	 * The ringtone, notification and alarm context-menu entries are added only while their flag is
	 * true. Their handlers check the same flag again.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;

    private boolean shareEnabled = true;
    private boolean shareIconVisible = true;
    private MenuItem refreshItem;

	/**
	 * Flipped on each blink tick so the time label alternates between visible and invisible.
	 */
	private boolean blinkState = false;
	/**
	 * Created when the activity is constructed. Info-fetch callbacks post dialog changes through
	 * it instead of touching dialogs directly.
	 */
	private final Handler handler = new Handler();

	/**
	 * Records that the refresh spinner was asked for before the menu item existed.
	 * onCreateOptionsMenu shows the spinner once the item is found.
	 */
	private boolean progressWhenReady;

	private int rotation = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The track index from the AutoPlayTrack launch extra, or -1 for none. It is consumed once,
	 * either by setupList or by the service connection, and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Obtained first because onStart registers all three receivers through it.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio252395_activity_title);

        // Inflates radio_controls into the music_controls slot. The play, pause and stop lookups
        // below depend on this having happened first, and the stub is hidden if inflation yields
        // no view.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID means the inflated layout keeps its own root id.
            stub.setInflatedId(View.NO_ID);

            View inflatedView = stub.inflate();
            if (inflatedView == null){
                stub.setVisibility(View.GONE);
            }
        }

        // Each control button is looked up only if not already cached. Its clicks go to onClick,
        // which switches on the view id.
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

        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once. The -1 sentinel keeps a value that was already set.
        if (themeAccent == -1) {
            themeAccent = AppInfo.getAccentColor(this);
        }

        // True while the track info dialog is shown or its data is still being fetched.
        boolean trackInfoPending;
        // trackInfoPending becomes true if the info dialog was showing or an item was still being
        // fetched. The playlist load below uses it to choose its max age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState exactly, including
            // "LastBad7Html". A mismatch silently restores null or false.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null){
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
            // Puts the last status line back on screen without waiting for the service to
            // rebroadcast it.
            if (statusText != null){
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

		Intent intent = getIntent();
		// Read only on a fresh launch. A recreated activity therefore doesn't replay the autoplay
		// request after a rotation.
		if (intent != null && savedInstanceState == null){
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
		}
        pendingAutoPlay = false;

        // Runs when the playlist manager is idle. An expandable playlist is loaded asynchronously,
        // and the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through the receiver
        // registered in onStart. The max age is 24 × 60 × 60 × 1000 = 86,400,000 ms, or 0 when the
        // info dialog is showing or pending.
        if (!Radio252395_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio252395_track_types, R.array.Radio252395_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylistFile(!showingTrackInfo && !trackInfoPending
                        ? 24 * 60 * 60 * 1000L : 0L);
            }
            else {
                // A non-expandable playlist is built synchronously from four parallel string
                // arrays: files, titles, descriptions and types. The list is shown right away,
                // with repeat off and the current shuffle mode.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio252395/radio_playlist_49";
                Playlist.PlaylistExpander trackExpander =
                        expander.fromResources(this,
                                R.array.Radio252395_track_files,
                                R.array.Radio252395_track_titles,
                                R.array.Radio252395_track_descriptions,
                                R.array.Radio252395_track_types);
                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackExpander.shuffleMode = shuffleModeValue();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = this.getClass().getName();

                playlist = trackExpander.build();
                setupList();
            }
        }
        else {
            // The manager is already busy. Restored flags are kept on recreation and recomputed
            // only on a fresh start, and the spinner is shown while an expansion is under way.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio252395_track_types, R.array.Radio252395_track_files);
            }
            if (Radio252395_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }

		//noinspection deprecation
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The current display rotation is stored in the rotation field.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Passing -1 makes applyColors resolve the text colour from the toolbar theme, because no
		// swatch colour is known yet.
		applyColors(-1);
	}


	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio252395_activity_title);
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The override has an empty body and does not call super, so any base-class handling of this
	 * hint does not run for this screen.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDestroy() {
		// Cancelling the info fetch stops its callback from posting dialog changes to an activity
		// that is being destroyed.
		if (loadTask != null){
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Written only when non-null. A missing key reads back as null in onCreate, which means no
		// fetch was pending.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog is visible. Otherwise the key is
		// not written, and onCreate's default of 0 applies.
		if (showingTrackInfo && trackInfoView != null) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestart() {
		// When the screen returns from being stopped, an expandable playlist reacts to the status
		// the manager stored. EXPANDED triggers a new expansion. SAVED reloads the file with a
		// 24-hour max age. Any other status does nothing.
		super.onRestart();

		// If we had started to load/save the playlist, check if we need to
        // continue or restart that work.
		if (playlistExpandable) {
            AdManager.refresh();

			PlaylistStatus status = Radio252395_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// playerType is refreshed from PodcastPreferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds only once per start. The intent carries the START action and player type 3.
		// onServiceConnected finishes the setup.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null. onStop unregisters it and
		// nulls the field, which keeps every registration paired with one unregistration.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio252395.AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null){
			IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Radio252395.SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null){
			IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252395.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev542436.app514676.Radio252395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev542436.app514676.Radio252395.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev542436.app514676.Radio252395.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev542436.app514676.Radio252395.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio252395.PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

        // Returns early if the service is not connected yet. onServiceConnected calls it again
        // once the binding completes.
        syncPlayerUi();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		changingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saves the first fully visible row and the playlist's player state on every pause, so
		// restoreScroll can reposition the list later.
		saveScroll();
		changingConfig = false;
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saves the expandable playlist on stop, unless the manager is already saving or expanding
		// and would overlap that work.
		if (playlistExpandable && !Radio252395_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (blinkTimer != null) {
			blinkTimer.stop();
		}

		// Unbinding resets both flags, so the next onStart binds again. audioService itself is
		// cleared only in onDestroy.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null){
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null){
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Removes the pending once-a-second progress callback posted on the time label.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		// Dropping these cached views forces a fresh lookup. Because trackTitleView is null, the
		// next syncPlayerUi rewrites the title from the service.
		trackTitleView = null;
		seekBar = null;
		// Collapses the refresh spinner and clears progressWhenReady.
		hideRefresh();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor) {
		// A primary colour of -1 means no swatch colour. Otherwise the controls bar takes the
		// toolbar colour. The text colour is passed on to applyColors, where -1 again means a
		// theme lookup.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyColors(textColor);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored so that
		// playTrack never receives them.
		if (position < 0) {
			return;
		}

		playTrack(position);

		String eventName = eventName();
		String value = getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry uses the track position as its item id and the action as its group id.
		// onContextItemSelected decodes them the same way, so the two methods must stay in step.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null){
				menu.setHeaderTitle(item.title);
				menu.add(MENU_ID_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone radio. Devices without one don't get it.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(MENU_ID_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(MENU_ID_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(MENU_ID_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(MENU_ID_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is pinned to the action bar with its icon, or removed entirely when
		// shareIconVisible is false.
		if (shareIconVisible) {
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

		// The refresh item is kept only when needRefresh is true. It is stored in refreshItem so
		// showRefresh can expand its action view later, and a spinner requested earlier is shown
		// now.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefresh();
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
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Saves the scroll position first, because expanding replaces the playlist and
            // setupList restores the saved row.
            case R.id.refresh: {
                saveScroll();
                expandPlaylist();

                String eventName = eventName();
                String value = getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            // The three repeat entries act only when a playlist exists. Otherwise they are
            // reported unhandled and fall through to the superclass.
            case R.id.repeat_mode_all: {
                if (playlist != null){
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null){
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null){
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            }
            // Builds the share text from the service when it has a current track. Example:
            // now-playing "Song" on a remote item gives the listening_to text for "Song", a space,
            // then the item's uri. Without the service, the playlist's current item is described
            // instead. An empty result falls back to the app name.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))){
                        message = getString(R.string.listening_to, nowPlayingText);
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
                    message = describeNowPlaying(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    String appName = AppInfo.getAppName(this, themeAccent);
                    message = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // The stop entry sends the service its own stop action, and does nothing if the
            // service is not bound.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
		}

		// Cases left unhandled fall through to the superclass handler.
		return handled || super.onOptionsItemSelected(item);
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position set in onCreateItemContextMenu. Ids of -1 belong to
		// other menus and go to the superclass.
		int trackIndex = item.getItemId();
		if (trackIndex == -1){
			return super.onContextItemSelected(item);
		}

        switch (item.getGroupId()) {
            // Stores the item and shows the progress dialog (id 3). Its onPrepareDialog starts the
            // actual fetch.
            case MENU_ID_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // On Android M and later, setting sounds first needs the Write Settings grant, which
            // the user gives in a system screen. The storage permission check in
            // setRingtoneWithPermission runs after that.
            case MENU_ID_GROUP_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_RINGTONE, trackIndex);
                    }
                }
                break;
            }
            case MENU_ID_GROUP_NOTIFICATION_SOUND: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
                    }
                }
                break;
            }
            case MENU_ID_GROUP_ALARM_SOUND: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_ALARM, trackIndex);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_ALARM, trackIndex);
                    }
                }
                break;
            }
            // Shares a description of the chosen row, not of the playing track. A missing playlist
            // or item shows an error toast instead.
            case MENU_ID_GROUP_SHARE: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            String description = describeNowPlaying(trackItem);
                            if (description.length() == 0) {
                                String appName = AppInfo.getAppName(this, themeAccent);
                                description = getString(R.string.listening_to, appName);
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Builds a PendingIntent that tells AudioService to PLAY this track from this
            // playlist. It also builds a second PendingIntent for reloading the playlist file. The
            // cache service fires the play intent after the download. Each PendingIntent takes its
            // own RequestCodes.next() value so they are not merged.
            case MENU_ID_GROUP_CACHE_QUEUE_CURRENT_AND_PLAY: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist startPlaylist = playlist;
                        String title = trackItem.title;
                        Intent playServiceIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this, AudioService.class);
                        playServiceIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
                        playServiceIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                        if (startPlaylist != null) {
                            playServiceIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", startPlaylist.id);
                        }
                        playServiceIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", Radio252395_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playServiceIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio252395_PlaylistManager.createLoadIntent(this, Radio252395.PLAYLIST_FILENAME);
                        playServiceIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, playServiceIntent, 0);
                        if (playIntent != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // is sent as a DOWNLOAD intent with the play intent as an extra.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(trackItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }

                            String eventName = eventName();
                            String value = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Queues a download without autoplay. Live streams and items that are not downloadable
            // are skipped, as in the case above.
            case MENU_ID_GROUP_CACHE_QUEUE: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(trackItem.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling a download needs the bound cache service. Without it the entry does
            // nothing.
            case MENU_ID_GROUP_CACHE_REMOVE: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            }
            case MENU_ID_GROUP_PLAY_CURRENT:
            case MENU_ID_GROUP_PLAY_IN_EMBEDDED_PLAYER: {
                playTrack(trackIndex);

                String eventName = eventName();
                String value = getActivityTitleForAnalytics();
                break;
            }
            // Pause and Stop act only when the row is the current track of the playlist the
            // service is playing. Rows from other lists, or rows that are not current, are
            // ignored.
            case MENU_ID_GROUP_PAUSE: {
                if (audioService != null && playlist != null) {
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (playingPlaylist) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            case MENU_ID_GROUP_STOP: {
                if (audioService != null && playlist != null) {
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (playingPlaylist) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            // If the row is playing, playback is stopped first and the row's cached size is reset
            // to 0. A row that is not playing is reset only when the cache service is bound.
            // Either change redraws the list.
            case MENU_ID_GROUP_RESET_POSITION: {
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (playingPlaylist) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(trackIndex), 0);
                        }
                        handled = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getUri(trackIndex), 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file through the bound service, or with a DELETE intent when the
            // service is not bound.
            case MENU_ID_GROUP_CACHE_CLEAR: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.delete(trackItem.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

		// Every recognised group reports the click as handled, including those whose preconditions
		// failed.
		return true;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	    super.onPrepareDialog(id, dialog);

	    switch (id) {
	        case 2: {
	            // trackInfoView is set only by onCreateDialog. Nothing is filled unless the dialog
	            // is meant to be showing.
	            if (showingTrackInfo && trackInfoView != null) {
	                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
	                if (titleText != null) {
	                    if (trackInfoTitle != null && trackInfoTitle.length() > 0){
	                        titleText.setText(trackInfoTitle);
	                    }
	                    else {
	                        titleText.setText(getString(R.string.track_has_no_title));
	                    }
	                }

	                //
	                // Show Artist
	                //
	                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
	                // Each section has a heading, a divider line and a text. All three are hidden
	                // when the field is null or empty, and shown with the text otherwise.
	                View artistLine = trackInfoView.findViewById(R.id.artist_line);
	                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
	                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
	                    if (artistHeader != null) {
	                        artistHeader.setVisibility(View.GONE);
	                    }
	                    if (artistLine != null) {
	                        artistLine.setVisibility(View.GONE);
	                    }
	                    if (artistText != null) {
	                        artistText.setVisibility(View.GONE);
	                    }
	                }
	                else {
	                    if (artistHeader != null) {
	                        artistHeader.setVisibility(View.VISIBLE);
	                    }
	                    if (artistLine != null) {
	                        artistLine.setVisibility(View.VISIBLE);
	                    }
	                    if (artistText != null) {
	                        artistText.setText(trackInfoArtist);
	                        artistText.setVisibility(View.VISIBLE);
	                    }
	                }
	                
	                //
	                // Show Album
	                //
	                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
	                View albumLine = trackInfoView.findViewById(R.id.album_line);
	                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
	                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
	                    if (albumHeader != null) {
	                        albumHeader.setVisibility(View.GONE);
	                    }
	                    if (albumLine != null) {
	                        albumLine.setVisibility(View.GONE);
	                    }
	                    if (albumText != null) {
	                        albumText.setVisibility(View.GONE);
	                    }
	                }
	                else {
	                    if (albumHeader != null) {
	                        albumHeader.setVisibility(View.VISIBLE);
	                    }
	                    if (albumLine != null) {
	                        albumLine.setVisibility(View.VISIBLE);
	                    }
	                    if (albumText != null) {
	                        albumText.setText(trackInfoAlbum);
	                        albumText.setVisibility(View.VISIBLE);
	                    }
	                }
	                
	                //
	                // Show Year
	                //
	                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
	                View yearLine = trackInfoView.findViewById(R.id.year_line);
	                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
	                if (trackInfoYear == null || trackInfoYear.length() == 0) {
	                    if (yearHeader != null) {
	                        yearHeader.setVisibility(View.GONE);
	                    }
	                    if (yearLine != null) {
	                        yearLine.setVisibility(View.GONE);
	                    }
	                    if (yearText != null) {
	                        yearText.setVisibility(View.GONE);
	                    }
	                }
	                else {
	                    if (yearHeader != null) {
	                        yearHeader.setVisibility(View.VISIBLE);
	                    }
	                    if (yearLine != null) {
	                        yearLine.setVisibility(View.VISIBLE);
	                    }
	                    if (yearText != null) {
	                        yearText.setText(trackInfoYear);
	                        yearText.setVisibility(View.VISIBLE);
	                    }
	                }
	                
	                //
	                // Show ShoutCast Info
	                //
	                View shoutCastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
	                View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
	                TextView shoutCastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
	                    if (shoutCastHeader != null) {
	                        shoutCastHeader.setVisibility(View.GONE);
	                    }
	                    if (shoutCastLine != null) {
	                        shoutCastLine.setVisibility(View.GONE);
	                    }
	                    if (shoutCastText != null) {
	                        shoutCastText.setVisibility(View.GONE);
	                    }
	                }
	                else {
	                    if (shoutCastHeader != null) {
	                        shoutCastHeader.setVisibility(View.VISIBLE);
	                    }
	                    if (shoutCastLine != null) {
	                        shoutCastLine.setVisibility(View.VISIBLE);
	                    }
	                    if (shoutCastText != null) {
	                        shoutCastText.setText(trackInfoShoutcast);
	                        shoutCastText.setVisibility(View.VISIBLE);
	                    }
	                }


	                //
	                // Show Description
	                //
	                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
	                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
	                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
	                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
	                    if (descriptionHeader != null) {
	                        descriptionHeader.setVisibility(View.GONE);
	                    }
	                    if (descriptionLine != null) {
	                        descriptionLine.setVisibility(View.GONE);
	                    }
	                    if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
	                    }
	                }
	                else {
	                    if (descriptionHeader != null) {
	                        descriptionHeader.setVisibility(View.VISIBLE);
	                    }
	                    if (descriptionLine != null) {
	                        descriptionLine.setVisibility(View.VISIBLE);
	                    }
	                    if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Posting the scroll lets it run after the dialog lays out its
                            // content. An earlier scrollTo would be applied against an unmeasured
                            // view.
                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
	                    }
	                }
	            }
	        }
	    	break;
	    	
	        // Fetches info by one of three routes. Live streams use StreamInfoTask2, unless the
	        // URL failed last time. Assets use AssetInfoTask on the file descriptor. Other items
	        // use StreamInfoTask on the uri. Every success ends in showTrackInfo, which swaps this
	        // dialog for dialog 2.
	        case 3: {
	            final AudioItem item = pendingItem;
	            if (item != null) {
	                if (item.type.isLiveStream()) {
	                    if (canLoadStreamInfo(item.uri)) {
	                        pendingItem = item;
	                        StreamInfoTask2 streamTask = new StreamInfoTask2(new StreamInfoTask2.DownloadListener2() {
	                            @Override
	                            public void onStreamStats(StreamStats metadata) {
	                                showTrackInfo(item, metadata);
	                            }

	                            @Override
	                            public void onError(String uri, int code) {
	                                // ERROR_IO and ERROR_PARSE mark the URL as a bad page.
	                                if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE) {
	                                    // The failing URL is remembered only for IO and parse
	                                    // errors. Other error codes allow a retry the next time
	                                    // the dialog is opened.
	                                    lastBadHtml = uri;
	                                }
	                                loadTask = null;
	                                pendingItem = null;
	                                removeDialog(3);
	                                Toast.makeText(Radio252395.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	                            }
	                        });
	                        loadTask = streamTask;
	                        streamTask.execute(new String[]{item.uri});
	                        return;
	                    }
	                    // The URL failed before, so the dialog opens without stats.
	                    // StreamStats.empty() makes setTrackInfo leave the stats block blank.
	                    showTrackInfo(item, StreamStats.empty());
	                    return;
	                }

	                pendingItem = item;
	                TrackInfoListener listener = new TrackInfoListener() {
	                    @Override
	                    public void onTrackInfo(TrackInfo info) {
	                        showTrackInfo(item, info);
	                    }
	                };
	                if (item.isAsset()) {
	                    AssetInfoTask assetTask = new AssetInfoTask(listener);
	                    loadTask = assetTask;
	                    try {
	                        String fileName = item.uri;
	                        String folder = playlist != null ? playlist.folder : null;
	                        // Asset paths are relative to the playlist folder. For example, folder
	                        // "radio" with uri "a.mp3" gives "radio/a.mp3", while a null or empty
	                        // folder gives "a.mp3".
	                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
	                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
	                        return;
	                    }
	                    catch (IOException e) {
	                        e.printStackTrace();
	                        loadTask = null;
	                        pendingItem = null;
	                        if (handler != null) {
	                            handler.post(new Runnable() {
	                                @Override
	                                public void run() {
	                                    removeDialog(3);
	                                    setTrackInfo(item, StreamStats.empty());
	                                    trackInfoScrollY = 0;
	                                    showingTrackInfo = true;
	                                    showDialog(2);
	                                }
	                            });
	                        }
	                        return;
	                    }
	                }

	                StreamInfoTask remoteTask = new StreamInfoTask(listener);
	                loadTask = remoteTask;
	                remoteTask.execute(new String[]{item.uri});
	                return;
	            }

	            // With no pending item, for example after the fetch state was lost, the progress
	            // dialog is simply removed.
	            if (handler != null) {
	                handler.post(new Runnable() {
	                    @Override
	                    public void run() {
	                        removeDialog(3);
	                    }
	                });
	            }
	            break;
	        }
	    }
	}

	/**
	 * Dialog 2 inflates audio_track_info and keeps the view in trackInfoView for onPrepareDialog.
	 * Its OK and cancel actions clear showingTrackInfo, so it is not saved as showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch(id) {
		    case 2: {
		        LayoutInflater inflater = LayoutInflater.from(this);
		        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
		        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        builder.setTitle(R.string.track_info_dialog_title);
		        builder.setView(trackInfoView);
		        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int id) {
		                showingTrackInfo = false;
		            }
		        });

		        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
		            @Override
		            public void onCancel(DialogInterface dialog) {
		                showingTrackInfo = false;
		            }
		        });

		        dialog = builder.create();
	        }
	        break;
	    	
	        // Cancelling the progress dialog aborts the fetch and removes the dialog, so the next
	        // showDialog(3) builds a fresh one. Without a running task, cancelling only dismisses
	        // it.
	        case 3: {
                Context context = this;
                ProgressDialog progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(context.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
            }
	    	break;
	    	
	        default: {
	            dialog = super.onCreateDialog(id);
	        }
	        break;
		}
		
		return dialog;
	}


	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		switch (v.getId()) {
			case R.id.play: {
				if (audioService != null) {
					// The playlist is given to the service before PLAY is sent, so the command
					// applies to this list. The index is the current one, or 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
					startService(intent);

					String eventName = eventName();
					String value = getActivityTitleForAnalytics();
				}
				break;
			}
			case R.id.pause: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			// Previous and Next go to the service when it is playing this list. Otherwise only the
			// local cursor moves and the list is redrawn to show it.
			case R.id.prev: {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
				break;
			}
			case R.id.next: {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
				break;
			}
			// Toggles between SEQUENTIAL and SHUFFLE, based on the effective mode from
			// shuffleModeValue.
			case R.id.indicator_shuffle: {
				if (shuffleModeValue() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			case R.id.indicator_repeat: {
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist or a null mode
				// counts as OFF, so the first tap selects ONE_TRACK.
				switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
				break;
			}
		}
	}

	/**
	 * Writes the mode into this screen's playlist and into the service's playlist, which may be a
	 * different object. The enum name is then stored under PLAYLIST_MODE with a synchronous
	 * commit.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
    	if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist listPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (listPlaylist != null) {
			listPlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences preferences = prefs();
		if (preferences != null) {
		    SharedPreferences.Editor editor = preferences.edit();
		    if (editor != null){
		    	editor.putString("PLAYLIST_MODE", shuffleMode.name());
		    	editor.commit();
		    }
		}

    	if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * Same pattern as setShuffleMode. The service is told through setRepeatMode, and the name is
	 * stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
    	if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

    	if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = prefs();
    	if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null){
            	editor.putString("REPEAT_MODE", repeatMode.name());
            	editor.commit();
            }
    	}

    	if (text != null && text.length() > 0) {
			showToast(text);
		}
	}


	/**
	 * Empty or null text is ignored.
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
	 * A newColor of -1 means the colour is resolved from the toolbar theme attribute. themedColor
	 * is the theme's accent, falling back to toolbarThemeColor. The icons are tinted with SRC_IN,
	 * which keeps their shapes but replaces their colour.
	 */
	private void applyColors(int newColor) {
		if (newColor == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				toolbarThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else {
			toolbarThemeColor = newColor;
		}

		themedColor = toolbarThemeColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			themedColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), toolbarThemeColor);
		}

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null){
            titleText.setTextColor(toolbarThemeColor);
        }
        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null){
            timeText.setTextColor(toolbarThemeColor);
        }

		ImageView stopImageView = (ImageView) findViewById(R.id.stop);
		if (stopImageView != null) {
			stopImageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Reads from the activity's own preferences file, not from prefs(). It defaults to row 0 when
	 * nothing was saved.
	 */
	private void restoreScroll() {
	    SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
	    if (preferences != null) {
	        int listIndex = preferences.getInt("listIndex", 0);
	        if (layoutManager != null) {
	            layoutManager.scrollToPosition(listIndex);
	        }
	    }
	}
	
	/**
	 * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that is
	 * stored as 0. The playlist's player state and current index are saved alongside it.
	 */
	private void saveScroll() {
	    if (layoutManager != null) {
	        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
	        if (listIndex == -1) {
	            listIndex = 0;
	        }

	        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
	        if (preferences != null) {
	            SharedPreferences.Editor editor = preferences.edit();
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Example: title "Song" with album "A", artist "B" and year "1999" gives "Song (A, B, 1999)".
	 * Artist and year alone give "Song (B, 1999)". Remote items add a space and their uri. Without
	 * a title the uri is used. The result is always wrapped in the listening_to string.
	 */
	private String describeNowPlaying(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				nowPlayingText = item.title;

				boolean hasAlbum = item.album != null && item.album.length() > 0;
				boolean hasArtist = item.artist != null && item.artist.length() > 0;
				boolean hasYear = item.year != null && item.year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					String parentheticalInfo = " (";
					if (hasAlbum) {
						parentheticalInfo += item.album;
						if (hasArtist) {
							parentheticalInfo += ", " + item.artist;
						}
						if (hasYear) {
							parentheticalInfo += ", " + item.year;
						}
					}
					else {
						if (hasArtist) {
							parentheticalInfo += item.artist;
							if (hasYear) {
								parentheticalInfo += ", " + item.year;
							}
						}
						else if (hasYear) {
							parentheticalInfo += item.year;
						}
					}
					parentheticalInfo += ")";
	
					nowPlayingText += parentheticalInfo;
				}
	
				if (item.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0) {
			    nowPlayingText = item.uri;
			}
        }

		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * If the menu item exists, its action view is expanded now. Otherwise the request is
	 * remembered in progressWhenReady, which onCreateOptionsMenu checks.
	 */
	private void showRefresh() {
	    if (refreshItem != null) {
	        android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	        progressWhenReady = false;
	    }
	    else {
	        progressWhenReady = true;
	    }
	}

	private void hideRefresh() {
	    if (refreshItem != null) {
	        android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
	    }
	    progressWhenReady = false;
	}

	/**
	 * Applies manager results: a loaded or expanded playlist replaces the current one. For a
	 * loaded one, it also writes it back, resyncs the controls and resumes blinking if playback is
	 * paused. A failed load triggers a new expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev542436.app514676.Radio252395.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist is replaced, because isSamePlaylist must compare
                // against the old list.
                boolean playlistIsAudioList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = shuffleModeValue();
				Playlist nowLoadedList = Radio252395_PlaylistManager.getLoadedPlaylist();
				if (nowLoadedList != null) {
                    playlist = nowLoadedList;
					// The repeat and shuffle modes carry over from the old list, since the loaded
					// object has its own values.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(playlist);
					setupList();

					savePlaylistFile();

					if (playlistIsAudioList) {
					    audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
	                }
	
					syncPlayerUi();

					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
            else if ("com.mivorio.dev542436.app514676.Radio252395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved playlist could not be loaded, so expand it again.
                expandPlaylist();
			}
            else if ("com.mivorio.dev542436.app514676.Radio252395.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like a load, but nothing is saved here, because the expand intent
				// already asked the manager to save. The spinner is hidden whether or not a
				// playlist arrived.
				boolean playlistIsAudioList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = shuffleModeValue();
				Playlist nowLoadedList = Radio252395_PlaylistManager.getLoadedPlaylist();
				if (nowLoadedList != null) {
					playlist = nowLoadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(playlist);
					setupList();

					if (playlistIsAudioList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
					}
				}

                hideRefresh();
			}
			else if (!"com.mivorio.dev542436.app514676.Radio252395.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev542436.app514676.Radio252395.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra holds a PlaylistStatus name, which valueOf turns back into the
				// enum and which throws on an unknown name. Only ERROR_EXPANDING affects the
				// screen, by hiding the spinner.
				String statusName = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus lastStatus = PlaylistStatus.valueOf(statusName);
					switch (lastStatus) {
	                    case ERROR_EXPANDING: {
	                        hideRefresh();
	                    }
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
			if ("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action)) {

			}
			else if ("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this screen's playlist, so playback
	 * started from elsewhere does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			
			if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
				intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);

				switch(AudioService.PlaybackState.valueOf(stateName)) {
				    // Entering Playing stops any blink and forces the time label visible, because
				    // the blink may have left it invisible.
				    case Playing: {
				        syncPlayerUi();
				        updatePlayPauseButtons(true);
				        if (blinkTimer != null && currentTimeView != null) {
				            blinkTimer.stop();
				            currentTimeView.setVisibility(View.VISIBLE);
				        }
				        break;
				    }

					// Preparing shows the service's title and resets the seek bar and time to
					// 0:00.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}

					// Stopped resets the controls and clears the title, unless the title already
					// shows the no_track text.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
					}
					default:
						break;
				}

				// The list is redrawn after any state change, so each row's play state stays
				// current.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
            else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
				// The time text is updated even when the seek bar view is not cached.
				if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
				}
                else {
                    int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
			}
            else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes no_track. While stopped, a non-empty text blanks the title
				// instead, matching what the Stopped case shows.
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
				setTrackTitle(nowPlayingText);
			}
            else if (!"com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
				// Errors replace the track title, and a null message leaves it unchanged.
				String errorMessage = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}


	/**
	 * Puts a playlist carrying this screen's name and modes into the manager's static slot, then
	 * starts EXPAND. The intent carries the four array ids and the file name, and asks for a save
	 * afterwards. The spinner stays until EXPANDED or ERROR arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252395.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio252395_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio252395/radio_playlist_49";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = shuffleModeValue();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio252395_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252395_track_files);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252395_track_titles);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252395_track_descriptions);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252395_track_types);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", Radio252395.PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

        showRefresh();
	}

	/**
	 * The slot must be filled before the SAVE intent starts, because it is how the playlist
	 * reaches the manager.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252395.PlaylistManager.action.SAVE", null,
                this, Radio252395_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", Radio252395.PLAYLIST_FILENAME);
        Radio252395_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFile(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252395.PlaylistManager.action.LOAD", null,
                this, Radio252395_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", Radio252395.PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Creates the adapter the first time and only swaps its playlist afterwards, then restores the
	 * scroll position. A pending autoplay runs only if the service is stopped, or paused on a
	 * different playlist. autoPlayTrack is cleared either way.
	 */
	private void setupList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(
			        this,
			        this,
			        this,
			        playlist,
			        R.layout.audio_list_row_radio252395);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScroll();

		if (playlist != null && (audioService != null)) {
			if (autoPlayTrack >= 0) {
			    boolean playlistIsAudioList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsAudioList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
            else {
                // Without a pending autoplay, the method returns here and pendingAutoPlay is left
                // as it is.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean playlistIsAudioList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsAudioList)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
	}

	/**
	 * Compares by isSamePlaylist, so a reloaded copy of the same list still counts as the one
	 * playing.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android M, apps need no runtime grant to write system settings, so this returns true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Stores the pending request and explains it in a dialog. OK opens the system Write Settings
	 * screen for this package, and its result returns to onActivityResult under code 50. Cancel,
	 * dismiss or any other button clears the pending pair.
	 */
	private void requestWriteSettings(final int requestCode, final int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		String dialogMessage = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
						startActivityForResult(intent, FEATURE_request_write_settings);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
					}
					default: {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
					}
				}
			}
		};

		showPermissionDialog(dialogMessage, listener, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		});
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(String dialogMessage, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
				.setMessage(dialogMessage)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		AlertDialog dialog = alertDialogBuilder.create();
		dialog.show();
	}

	/**
	 * The settings screen's result code is not used. canWriteSettings is checked again, and if the
	 * grant is there the stored ringtone request continues.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == FEATURE_request_write_settings) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
					setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
				}
			}
			else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A named preferences file for shuffle and repeat modes, kept apart from the file used by
	 * saveScroll.
	 */
	private SharedPreferences prefs() {
		return this.getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The mode is taken from this screen's playlist first, then from the service, then SEQUENTIAL.
	 * A playlist whose mode is null yields null.
	 */
	private Playlist.ShuffleMode shuffleModeValue() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Evaluates to "radio_event".
	 */
	private static String eventName() {
		return "Radio".toLowerCase() + "_event";
	}


    /**
     * Moves the playlist cursor, then looks up the row through the adapter. With an item and a
     * service, it hands over the list, turns autoplay off and sends PLAY with the index. If the
     * service is not bound, it binds with the same intent. Without a service, only the cursor
     * moves.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(pos) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", pos);
            startService(intent);

            // Clearing the cached title view makes the next syncPlayerUi rewrite the title for the
            // new track.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else {
                syncPlayerUi();
            }
        }
    }

	/**
	 * Records the request first, because the rationale dialog and the permission callback read it
	 * from the fields. With storage permission, it acts at once and clears the request. Otherwise
	 * it shows a rationale or requests directly, and the result comes back to
	 * onRequestPermissionsResult under code 1, 2 or 3.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED) {
			// We have permission. Go ahead and do what we need to do.
			switch (requestCode) {
				case PERMISSION_REQUEST_RINGTONE: {
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case PERMISSION_REQUEST_NOTIFICATION: {
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case PERMISSION_REQUEST_ALARM: {
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			permissionRequestCode = -1;
			permissionTrackIndex = -1;
			return;
		}

		// We don't have permission, so we need to request it.
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			String dialogMessage = getString(R.string.file_save_permission_request);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							ActivityCompat.requestPermissions(Radio252395.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default: {
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							break;
						}
					}
				}
			};

			showPermissionDialog(dialogMessage, listener, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
			});
		}
		else {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Permission was granted.
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_REQUEST_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Permission was granted.
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_REQUEST_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Permission was granted.
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Checks run in this order: external storage mounted, playlist present, valid index, not a
	 * live stream, and a phone radio for the ringtone type. Only then are the item, folder and
	 * type handed to SetRingtoneService, and each failed check shows its own toast.
	 */
	private void setRingtone(int currentTrack, int ringtoneType) {
		boolean storageMounted = isStorageMounted();
		if (storageMounted) {
			if (playlist != null) {
				AudioItem selectedItem = playlist.isValidIndex(currentTrack) ? playlist.getItem(currentTrack) : null;
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Callers pass only the three RingtoneManager types handled here. Any other value throws.
	 */
	private String ringtoneLabel(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM: {
				return getString(R.string.alarm_sound);
			}
			case RingtoneManager.TYPE_RINGTONE: {
				return getString(R.string.ringtone);
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				return getString(R.string.notification_sound);
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as telephony being present. Only PHONE_TYPE_NONE reports
	 * false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephoneManager == null || (telephoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	static private boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Checks that the cache service's path for a cache file name exists on disk. A missing service
	 * or an empty name returns false.
	 */
	private boolean isCachedFile(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCachePath(path)).exists();
	}

	// Stream info is only fetched for URLs other than the last one that returned a bad page.
	private boolean canLoadStreamInfo(String url) {
		// A null URL also returns false, so such a stream opens the dialog without stats.
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Clears the fetch state at once, then posts the dialog swap to the handler. The progress
	 * dialog is removed and the info dialog is shown, scrolled back to the top.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo metadata) {
		loadTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// The return value is not used.
					canLoadStreamInfo(item.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, TrackInfo info) {
		String shoutcastInfo;
		// The comparison is by reference, so only the exact instance returned by
		// StreamStats.empty() counts as having no stream data.
		if (info instanceof StreamStats && info != StreamStats.empty()) {
			StreamStats metadata = (StreamStats) info;
			// Example: item title "Radio" with song title "Track" gives "Radio", two line
			// separators, then "Track". Stats lines follow: online or offline (status other than 0
			// means online), current and unique listeners, peak listeners, maximum listeners and
			// bitrate.
			String separator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + separator + separator + metadata.getSongTitle() : item.title;
			shoutcastInfo = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate))).toString();
		}
		else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		// Artist, album and year come from a file's tags; a stream has none, so their rows are
		// hidden when dialog 2 is prepared.
		trackInfoArtist = info != null ? info.artist : "";
		trackInfoAlbum = info != null ? info.album : "";
		trackInfoYear = info != null ? info.year : "";
		// The description always comes from the playlist item, never from the fetched metadata.
		trackInfoDescription = item.description;
	}

	/**
	 * Acts only when bound to a service that is playing this playlist. The title is written only
	 * while trackTitleView is null. A position of -1 shows 0:00. While playing, the progress loop
	 * is removed and posted again at 1000 ms, so only one loop runs.
	 */
	private void syncPlayerUi() {
		if (audioService == null || !isPlayingPlaylist()) {
			return;
		}

		if (audioService.hasCurrentTrack()) {
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			int position = audioService.getPosition();
			setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
			if (audioService.isPlaying()) {
				if (currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
		else {
			setTimeText("0:00");
		}

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * binder.serviceRef.get() can yield null, which the later checks allow for. An empty service
	 * playlist receives this one. An equal playlist is adopted from the service, so both share one
	 * object and one cursor. A different playlist is left alone, and a pending autoplay then runs.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			syncPlayerUi();

			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else {
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
						audioService.playerType = 3;
	                    audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}

				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
                    pendingAutoPlay = false;
				}
                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * The pause button is shown only while this playlist is playing, and play is shown otherwise.
	 * Exactly one of the two is visible whenever both views exist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingPlaylist = playing && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingPlaylist) {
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
			if (playingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The shared cache index is preloaded before switching to this screen's own cache file.
	 * onServiceDisconnected clears the bound flag and trackInfoLoader.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.preload("audio_cache.dat");
			audioCacheService.switchTo("Radio252395_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			trackInfoLoader = null;
		}
	};

	/**
	 * Each tick inverts the time label's visibility. The Playing, Preparing and Stopped handlers
	 * stop it and force the label visible, so it never stays hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Updates the seek bar and time from the service, showing 0:00 for -1. While playing it posts
	 * itself again after 1000 ms, on the seek bar if that view is cached, otherwise on the time
	 * label.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setTimeText(TimeFormatter.format(seekPos));
					}
					else {
						seekBar.setProgress(seekPos);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						setTimeText(TimeFormatter.format(seekPos));
					}
					else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Looks the label up lazily, and does nothing if the layout has no time_current view.
	 */
	private void setTimeText(String stringTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(stringTime);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so saved state and the Stopped
	 * comparisons still see the latest title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null){
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null){
			trackTitleView.setText(title);
		}
	}

	/**
	 * If the service holds a different object for the same logical playlist, the current track
	 * carries over. The service list's index is used when its item matches the service's current
	 * item. Otherwise that item is searched for in the new list by identity, then by uri. A
	 * different logical playlist returns early without updating the service.
	 */
	private void adoptPlaylist(Playlist modelPlaylist) {
		if (audioService != null && modelPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();

				if (!serviceList.equals(playlist)) {
					if (!serviceList.isSamePlaylist(modelPlaylist)) {
						return;
					}

					int oldTrackIndex = serviceList.getCurrentIndex();
					if (oldTrackIndex == -1 || !AudioItem.areSame(serviceList.getItem(oldTrackIndex), audioService.getCurrentItem())) {
						AudioItem oldItem = audioService.getCurrentItem();
						if (oldItem != null) {
							oldTrackIndex = modelPlaylist.indexOf(oldItem);
							if (oldTrackIndex == -1) {
								oldTrackIndex = modelPlaylist.indexOfUri(oldItem.uri);
							}
						}
						else {
							oldTrackIndex = -1;
						}
					}
					if (modelPlaylist.isValidIndex(oldTrackIndex)) {
						modelPlaylist.setCurrentIndex(oldTrackIndex);
					}
				}

				// The new model takes the service's playback state, so the rows show the right
				// state.
				modelPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(modelPlaylist);
			audioService.playerType = 3;
		}
	}

    /**
     * A background pass that reconciles cache records with files on disk and with the current
     * playback state. It returns whether anything changed, and onPostExecute then redraws the
     * list. doInBackground dereferences the activity field, so it must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
		Radio252395 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean modified = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isActivePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is active, AudioItem.empty() stands in as the current
					// item, so no row matches isSameAs.
					AudioItem currentAudioItem = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int playlistCount = activity.playlist.size();
					for (int position = 0; position < playlistCount; position++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(position);
						if (item == null) {
							continue;
						}

						String pathname = item.uri;
						boolean isCurrentItem = item.isSameAs(currentAudioItem);

						// A cached record is kept only while caching is enabled and its file still
						// exists. A DOWNLOADED record becomes cached if its file exists; otherwise
						// it is reset to NONE.
						if (activity.audioCacheService.hasEntry(pathname)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(pathname);
							if (cacheItem.cached) {
								boolean keepFile = cacheEnabled && activity.isCachedFile(cacheItem.fileName);
								if (!keepFile) {
									activity.audioCacheService.setFlag(pathname, false);
									modified = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
									activity.audioCacheService.setFlag(pathname, true);
								}
								else {
									activity.audioCacheService.setState(pathname, CacheItem.CacheState.NONE);
								}
								modified = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;
							// A QUEUED record starts downloading only when auto-download is on and
							// the item is a downloadable non-stream. A stale PLAYING or STREAMING
							// record on a row that is not current becomes STOPPED.
							if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.download(item.uri);
								}
							}
							else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
								if (!isActivePlaylist || !isCurrentItem) {
									activity.audioCacheService.setState(pathname, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}
						}

						// The current row's record follows the service. Playing from a stream
						// gives STREAMING, playing a file gives PLAYING, and paused gives PAUSED.
						// A stopped service leaves the record as it is.
						if (isActivePlaylist && isCurrentItem) {
							boolean playingOrPaused;
							if (activity.audioService.isPlaying()) {
								playingOrPaused = true;
							}
							else {
								playingOrPaused = activity.audioService.isPaused();
							}

							if (playingOrPaused) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									}
									else {
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setState(pathname, newState);
								modified = true;
							}
						}
					}
				}
				else {
					// Without a service, only the file reconciliation above runs and play states
					// are left alone.
					int playlistCount = activity.playlist.size();
					for (int position = 0; position < playlistCount; position++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(position);
						if (item == null) {
							continue;
						}

						String pathname = item.uri;
						if (activity.audioCacheService.hasEntry(pathname)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(pathname);
							if (cacheItem.cached) {
								boolean keepFile = cacheEnabled && activity.isCachedFile(cacheItem.fileName);
								if (!keepFile) {
									activity.audioCacheService.setFlag(pathname, false);
									modified = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
									activity.audioCacheService.setFlag(pathname, true);
								}
								else {
									activity.audioCacheService.setState(pathname, CacheItem.CacheState.NONE);
								}
								modified = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return modified;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The list is redrawn only when the pass changed something and was not cancelled.
			Boolean modified = (Boolean) result;
			if (!isCancelled() && modified) {
				if (activity.recyclerView != null) {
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
	 * The playlist file name, used by the load, save and expand intents and by the reload
	 * PendingIntent in the cache-and-play action.
	 */
	final static private String PLAYLIST_FILENAME = "Radio252395_playlist.json";
	/**
	 * The request code for the Write Settings screen. It must differ from the permission codes 1
	 * to 3 that onActivityResult and onRequestPermissionsResult switch on.
	 */
	private static final int FEATURE_request_write_settings = 50;
	/**
	 * Each of these values is both a requestPermissions code and the selector that
	 * setRingtoneWithPermission maps to a RingtoneManager type.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;
	/**
	 * Context menu group ids select the action, while the item id carries the track index. The
	 * group ids must be distinct from one another. Overlapping with the permission codes does no
	 * harm, because those are a separate namespace.
	 */
	private static final int MENU_ID_GROUP_TRACK_INFO = 6;
	private static final int MENU_ID_GROUP_RINGTONE = 1;
	private static final int MENU_ID_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_ID_GROUP_ALARM_SOUND = 3;
	private static final int MENU_ID_GROUP_SHARE = 4;

	/**
	 * These groups are handled in onContextItemSelected. onCreateItemContextMenu adds only the
	 * track info, ringtone, notification, alarm and share groups.
	 */
	private static final int MENU_ID_GROUP_CACHE_QUEUE_CURRENT_AND_PLAY = 11;
	private static final int MENU_ID_GROUP_CACHE_QUEUE = 12;
	private static final int MENU_ID_GROUP_CACHE_REMOVE = 13;
	private static final int MENU_ID_GROUP_PLAY_CURRENT = 14;
	private static final int MENU_ID_GROUP_PLAY_IN_EMBEDDED_PLAYER = 15;
	private static final int MENU_ID_GROUP_PAUSE = 16;
	private static final int MENU_ID_GROUP_STOP = 17;
	private static final int MENU_ID_GROUP_RESET_POSITION = 18;
	private static final int MENU_ID_GROUP_CACHE_CLEAR = 19;
}
