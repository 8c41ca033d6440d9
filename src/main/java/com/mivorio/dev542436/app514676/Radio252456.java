/*
 * Drives a radio playlist screen: it builds or loads a playlist, shows it in a RecyclerView and
 * forwards play, pause, stop and skip requests to a bound AudioService as start intents. Loading
 * and expanding the playlist run in Radio252456_PlaylistManager, whose results come back as local
 * broadcasts that replace the playlist field and are pushed to the adapter and the service. The
 * service is bound in onStart and unbound in onStop, together with three local receivers, so
 * service-dependent code checks audioService for null and can defer a requested track through
 * autoPlayTrack or startPending until onServiceConnected. Context-menu actions set ringtones after
 * write-settings and storage permission checks, manage cached downloads, and fetch track or stream
 * metadata into a dialog.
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
import android.text.format.DateUtils;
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
 * Acts as its own click listener for the player buttons and as the PlaylistAdapter's item-click
 * and context-menu listener; refreshAdapter wires all three roles by passing this to the adapter
 * constructor three times.
 */
public class Radio252456 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio252456_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private static boolean logEnabled = true;

	/**
	 * Static, so one instance serves every Radio252456 screen; isParentReachable asks it whether
	 * the parent screen can be reached under the key "material".
	 */
	private static ParentChecker activityHelper = new ParentChecker();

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
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	// ========== INSTANCE DATA ==========

	int accentColor = -1;
	protected RecyclerView recycler;			// Implements playlist list using reusable views
	protected LinearLayoutManager layoutManager;	// Linear layout (vs grid, etc.) manager for RecyclerView
	private Playlist playlist;					// The data model
	private PlaylistManagerReceiver playlistReceiver;
	private PlaylistLoaderTask cacheTask;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Context-menu group (1 ringtone, 2 notification, 3 alarm) whose action waits on a permission
	 * or settings grant, with -1 meaning nothing pending. It is set together with
	 * pendingTrackIndex by saveWithPermission and requestWriteSettings, and the two are cleared as
	 * a pair once the action runs or is refused.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist position that goes with pendingRequestCode; onActivityResult resumes only when both
	 * are not -1, and onRequestPermissionsResult reads this index for the chosen track.
	 */
	private int pendingTrackIndex = -1;
	private PlayerType sourceType = PlayerType.STREAM;
	private AudioServiceReceiver audioReceiver;
	private Toast toast = null;
	/**
	 * Tint used by applyToolbarColor for the play, pause and stop icons and the title and time
	 * text; the starting value stays only if neither a theme text color nor a swatch color is
	 * found.
	 */
	private int toolbarColorValue = 0xdfffffff;
	private int themeTextColor = 0xdfffffff;
	private int controlsBackgroundColor;
	private LocalBroadcastManager broadcastManager;
	/**
	 * True between onServiceConnected and either onServiceDisconnected or onStop; playTrack reads
	 * it to decide between binding again and syncing the controls.
	 */
	private boolean serviceBound = false;
	/**
	 * Set before bindService so that a second onStart does not bind again while a connection is
	 * still in flight; onStop resets it with serviceBound after unbinding.
	 */
	private boolean serviceBinding = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private TextView titleView;
	private String statusText;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog;
	 * onSaveInstanceState reads its scroll view's offset so the description reopens at the same
	 * place after rotation.
	 */
	private View trackInfoView;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched while progress dialog 3 is up. It is saved as a
	 * Parcelable, so a recreated activity that restores dialog 3 sees it in onPrepareDialog and
	 * starts the fetch again.
	 */
	AudioItem pendingTrack;
	TrackInfoTask pendingTask;
	/**
	 * URI of the last live stream whose stats fetch failed with an I/O or parse error;
	 * isHtmlChanged compares against it, so the next request for that stream shows empty stats at
	 * once instead of fetching again. It is saved under LastBad7Html.
	 */
	volatile String lastBadHtml;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh progress should be shown but refreshMenuItem did not yet exist;
	 * onCreateOptionsMenu calls showRefreshAction when it finds this set, and the flag is saved
	 * across rotation.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; it follows playlistExpandable, so a screen whose
	 * list cannot be expanded shows no refresh action.
	 */
	private boolean needRefresh;
	/**
	 * Asks for track 0 to start once a connected service and a playlist are both available;
	 * onServiceConnected and refreshAdapter consume it and set it back to false.
	 */
	private boolean startPending;
	private boolean retainingConfig;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is played and
	 * reset by onServiceConnected or refreshAdapter, whichever first finds both the service and
	 * the playlist.
	 */
	private int autoPlayTrack = -1;
	private TrackInfoLoader cacheRequest;
	private AudioService audioService;
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Runs after bindService succeeds; from here on audioService is the live service, and the
		// steps below reconcile this activity's playlist with the one the service already holds
		// before any deferred playback starts.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// Sync up in case a state change was missed before service connected
			syncPlaybackState();

			// If playback is paused, start blinking the time again
			if (audioService != null) {
				// Paused playback is shown by blinking the time text; onStop stops the blink
				// timer, so it is started again here when the service is paused on this same
				// playlist.
				if (isPlayingThisPlaylist()) {
					final AudioService.PlaybackState playbackState = audioService.getState();
					if (playbackState == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}

			// If there is a playlist and an audio service ...
			if (playlist != null && audioService != null) {

				// See if service has a playlist to apply
				Playlist servicePlaylist = audioService.getPlaylist();
				// Only a non-empty service list that is the same playlist is adopted, so both
				// sides share one object and its current index. A non-empty service list for a
				// different playlist is left untouched, and only an empty or missing service list
				// is replaced by this activity's list.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopt the service's playlist if it is the same list as this activity's
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter)recycler.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// Apply activity playlist to service
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// See if user clicked on track while service was not connected
				if (autoPlayTrack >= 0) {
					// A track chosen before the connection existed takes priority; the early
					// return skips the startPending check, but that flag is cleared first so track
					// 0 does not start later.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPending = false;
					return;
				}

				// Without a deferred track, a pending start plays the first row, index 0.
				if (startPending) {
					playTrack(0);
					startPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag changes here; audioService keeps its last reference until onDestroy
			// clears it.
			serviceBound = false;
		}
	};

	// Caching Code

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Once connected, the cache service is told to preload the shared audio_cache.dat and
			// then to switch to this screen's own Radio252456_cache.dat, in that order.
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.preload("audio_cache.dat");
			audioCacheService.switchTo("Radio252456_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// A lost cache service also drops cacheRequest, so no request refers to a service that
			// has gone away.
			cacheBound = false;
			cacheRequest = null;
		}
	};

	/**
	 * Each tick flips currentTimeView between visible and invisible, giving the paused blink. The
	 * start is triggered by the Paused state; other states stop it and force the view visible
	 * again, so the time is never left hidden after playback resumes.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second while it reports playing. A position of -1 resets
	 * the text to 0:00 and sets the seek bar to -1. The next run is posted on the seek bar when
	 * there is one, else on the time view, and the loop ends by itself the first time isPlaying
	 * returns false.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				final boolean repeatNeeded;
				if (seekBar != null) {
					final int milliseconds = audioService.getPosition();
					if (milliseconds != -1) {
						seekBar.setProgress(milliseconds);
						setTimeText(TimeFormatter.format(milliseconds));
					}
					else {
						seekBar.setProgress(milliseconds);
						setTimeText("0:00");
					}
					repeatNeeded = audioService.isPlaying();
					if (repeatNeeded) {
						seekBar.postDelayed(progressRunnable, 1000L * 1);
					}
				}
				else {
					final int milliseconds = audioService.getPosition();
					if (milliseconds != -1) {
						setTimeText(TimeFormatter.format(milliseconds));
					}
					else {
						setTimeText("0:00");
					}
					repeatNeeded = audioService.isPlaying();
					if (repeatNeeded) {
						currentTimeView.postDelayed(progressRunnable, 1000L * 1);
					}
				}
			}
		}
	};

	/**
	 * Removes share when shareMenuVisible is false and refresh when needRefresh is false.
	 * refreshMenuItem is kept so that showRefreshAction can expand it later, and a progress
	 * request that came before the menu existed, recorded in progressWhenReady, is applied here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Repeat items act only when a playlist exists; shuffle items apply the mode but leave handled
	 * false, so super.onOptionsItemSelected still runs for them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		AudioItem audioItem = null;
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffleMode, null);
				break;
			// The scroll position is saved before the expand starts so that refreshAdapter's
			// restoreScrollPosition returns the list to the same row when the expanded list
			// arrives.
			case R.id.refresh:
				saveScrollPosition();
				refreshPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Prefers the service's now-playing text wrapped in listening_to, followed by a space
			// and the current item's URI when that item is remote. Without a service track it
			// describes this playlist's current item; an empty result becomes listening_to with
			// the app name. The text goes out as a plain-text ACTION_SEND.
			case R.id.share: {
				String text = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString (R.string.listening_to, nowPlaying);
					}
					audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (text.length() > 0) text += " ";
						text += audioItem.uri;
					}
				}
				else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						audioItem = playlist.getCurrentItem();
						text = describeItem (audioItem);
					}
				}
				if (text.length() == 0) {
					String targetAppName = AppInfo.getAppName(Radio252456.this, accentColor);
					text = getString(R.string.listening_to, targetAppName);
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			// Stop is sent as a start intent carrying the service's own stop action rather than a
			// direct call, the same way the stop button does it.
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Initialize toolbar title
		setToolbarTitle(R.string.Radio252456_activity_title);

		// Inflate the radio controls into the media player area
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		// The stub is replaced by the radio_controls layout; with View.NO_ID the inflated root
		// keeps the id from its own layout file, and a failed inflate hides the stub area.
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// Initialize RecyclerView view
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);	// Ensure items are of equal size as an efficiency optimization

		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		// Resolved once per instance; -1 marks it as not yet read from AppInfo, and the share
		// fallback passes it to AppInfo.getAppName.
		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}
		boolean showingInfo;
		// Restores dialog and status state after recreation. A pending track-info fetch counts as
		// showing info, so the playlist load below uses the shorter max age while a dialog is
		// being rebuilt.
		if (savedInstanceState != null) {
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				showingInfo = true;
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
				setTitleText(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			showingInfo = false;
		}

		Intent intent = getIntent();
		// Launch extras are read only on a fresh start; after recreation the saved state applies
		// and autoPlayTrack stays -1.
		if (intent != null && savedInstanceState == null) {
			// Optional initial track to play
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		startPending = false;
		// Three paths: when the manager is idle and the list is expandable, a load starts and its
		// result arrives as PLAYLIST_LOADED; when idle and not expandable, a minimal list is built
		// at once from the resource arrays; when the manager is already busy, only the refresh
		// flags are set and the running work's broadcast supplies the list.
		if (!Radio252456_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio252456_track_types, R.array.Radio252456_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				boolean expireCache = !showingTrackInfo
						&& !showingInfo;
				// With no dialog open or pending, expireCache is true and the load gets
				// DateUtils.DAY_IN_MILLIS, 86,400,000 ms; while track info is shown or being
				// fetched it gets 0.
				long maxAgeMillis = expireCache ? DateUtils.DAY_IN_MILLIS : 0L;	// one day
				loadPlaylist (maxAgeMillis);
			} else {
				// Load initial (minimal) playlist
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The name, load mode, shuffle, repeat and owner class match those refreshPlaylist
				// gives its expander, so both paths describe the same playlist; repeat starts OFF
				// and shuffle follows getPlaylistMode.
				expander.name = "Radio252456/radio_playlist_84";
				Playlist.PlaylistExpander loadedExpander = expander.fromResources(this, R.array.Radio252456_track_files, R.array.Radio252456_track_titles, R.array.Radio252456_track_descriptions, R.array.Radio252456_track_types);
				loadedExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				loadedExpander.shuffleMode = getPlaylistMode();
				loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
				loadedExpander.ownerClassName = this.getClass().getName();
				playlist = loadedExpander.build();

				refreshAdapter();
			}
		} else {
			// After recreation playlistExpandable and needRefresh come from the bundle, so they
			// are computed from the resource arrays only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio252456_track_types, R.array.Radio252456_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio252456_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Hardware volume keys on this screen adjust the music stream that the service plays on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Passing -1 makes applyToolbarColor take the text color from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyToolbarColor (-1);

	}

	/**
	 * Binds the audio service with a START action and PLAYER_TYPE 3; BIND_AUTO_CREATE creates the
	 * service if it is not running. Each receiver is registered only while its field is null, and
	 * onStop nulls them after unregistering, so every start and stop pair registers each receiver
	 * once.
	 */
	@Override
	public void onStart() {
		super.onStart();
		sourceType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
			bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register for service broadcasts
		if (audioReceiver == null) {
			// Local broadcasts from the audio service about state, now-playing text, position,
			// track and errors; AudioServiceReceiver ignores them unless the service is playing
			// this playlist.
			final IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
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

		// Register for ringtone broadcasts
		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter ("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Register for playlist broadcasts
		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252456.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev542436.app514676.Radio252456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev542436.app514676.Radio252456.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev542436.app514676.Radio252456.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev542436.app514676.Radio252456.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// onStop does not clear audioService, so after a restart this call can update the controls
		// from the earlier reference before the new connection arrives; with no reference it does
		// nothing.
		syncPlaybackState();
	}

	/**
	 * Only expandable lists are checked. The status recorded by the manager decides the action:
	 * EXPANDED starts a new expand, SAVED reloads the saved file with a one-day max age, and any
	 * other status leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio252456_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;	// one day
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * The dialog's scroll offset is read from the live view only while dialog 2 shows and has a
	 * scroller; otherwise TrackInfoScrollY is not written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrack != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			// Get dialog scroll position (if there is a scroller)
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString ("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString ("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString ("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString ("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString ("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString ("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString ("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the list unless the manager is already saving or expanding, then undoes onStart:
	 * cancels the cache task, stops the blink, unbinds the service and unregisters the receivers.
	 * titleView and seekBar are dropped so they are looked up again, and hideRefreshAction clears
	 * progressWhenReady so the spinner is not restored from stale state.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Save the current playlist on stop (if there is one)
		if (playlistExpandable && !Radio252456_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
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

		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressRunnable);
		}
		titleView = null;

		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * A running info fetch is cancelled so its listener does not post into a destroyed activity;
	 * the service reference is dropped last, before super.onDestroy.
	 */
	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrack = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();
			// Play hands this playlist to the service first so that the TRACK_INDEX it sends, the
			// playlist's current index or 0 without a playlist, refers to this list.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					buildEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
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
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Negative positions are ignored; any other row starts playing through playTrack, which itself
	 * returns when the adapter has no item there.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) return;
		playTrack(position);
		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Every entry's item id is the track position and its group id names the action, which is how
	 * onContextItemSelected recovers both. Track info is group 6, share group 4; ringtone,
	 * notification and alarm start false and share starts true in the field values.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if(item != null){
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);	// 6 = Track Info
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires hasTelephony, matching the check in setRingtone.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Item id -1 goes to super; otherwise the group picks the action and the item id is the track
	 * index. Groups 1 to 3 need WRITE_SETTINGS: if already allowed they go to saveWithPermission,
	 * else requestWriteSettings asks first and onActivityResult resumes. Unknown groups go to
	 * super, and every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int groupId;

		final int trackIndex = menuItem.getItemId();
		if (trackIndex == -1) return super.onContextItemSelected(menuItem);
		groupId = menuItem.getGroupId();
		switch (groupId) {
			// Set ringtone.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						saveWithPermission(1, trackIndex);
					}
					else {
						requestWriteSettings(1, trackIndex);
					}
				}
				break;
			// Set notification.
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						saveWithPermission(2, trackIndex);
					}
					else {
						requestWriteSettings(2, trackIndex);
					}
				}
				break;
			// Set alarm.
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						saveWithPermission(3, trackIndex);
					}
					else {
						requestWriteSettings(3, trackIndex);
					}
				}
				break;
			// Share.
			case 4: {
				// Sharing one row needs a playlist and an item at that index, each with its own
				// error toast; describeItem builds the text.
				Intent shareIntent = null;
				if (shareAllowed) {
					String text = "";
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							text = describeItem(item);
							if (text.length() == 0) {
								String targetAppName = AppInfo.getAppName(Radio252456.this, accentColor);
								text = getString(R.string.listening_to, targetAppName);
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);

						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
			}
			break;
			// Download and play when ready
			case 11: {
				// Only downloadable items that are not live streams can be downloaded for
				// playback.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// One RequestCodes value is used for the play PendingIntent and another
						// for the playlist-load PendingIntent, which keeps the two PendingIntents
						// apart.
						int requestCode = RequestCodes.next();

						// Create intent with track title and index
						Playlist summaryList = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
						if (summaryList != null) {
							playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", summaryList.id);
						}
						playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", Radio252456_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);
						}

						// Pass a playlist load intent so the service can request the playlist
						Intent playlistLoadIntent = Radio252456_PlaylistManager.createLoadIntent(this, "Radio252456_playlist.json");
						// The service receives a PendingIntent that loads
						// Radio252456_playlist.json through the manager, so it can get the list
						// even when this activity is gone by the time the download ends.
						playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

						// Create pending intent to fire the play intent
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						// The PLAY intent fires only after the download finishes: a bound cache
						// service is called directly, otherwise a DOWNLOAD intent carrying
						// AUTOPLAY and the PendingIntent goes to AudioCacheService.
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							}
							else {
								// Ask the cache service to download and then auto-play
								Intent cacheIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheIntent);
							}
							buildEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Download.
			case 12: {
				// A plain download uses the bound cache service when there is one, else a DOWNLOAD
				// intent with AUTOPLAY false; live streams and items that are not downloadable are
				// skipped without a message.
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						Intent localIntent;
						if (audioCacheService == null) {
							localIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							localIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", item.uri);
							localIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
							startService(localIntent);
						} else {
							audioCacheService.download(item.uri);
						}
					}
				}
				break;
			}
			// Undo-Download
			case 13: {
				// Cancelling a download needs the bound cache service; there is no intent fallback
				// for this group.
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			}
			// Delete.
			case 19: {
				// Delete uses the bound service when present, else a DELETE intent carrying the
				// item's URI.
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						Intent localIntent;
						if (audioCacheService == null) {
							localIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							localIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", item.uri);
							startService(localIntent);
						} else {
							audioCacheService.delete(item.uri);
						}
					}
				}
				break;
			}
			// Groups 14 and 15 both start the chosen track.
			case 14:
			case 15:
				// Play item.
				playTrack(trackIndex);
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop apply only when the service is playing this playlist and the chosen
			// track is its current one; a row for another track does nothing.
			case 16: {
				// Pause
				if (!(audioService == null || playlist == null)) {
					boolean thisList = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (thisList) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			}
			case 17: {
				// Stop
				if (!(audioService == null || playlist == null)) {
					boolean thisList = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (thisList) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			}
			case 18: {
				// Reset
				boolean refreshNeeded = false;
				// Reset sets the cached size of the track's URI to 0. When the track is the
				// service's current one on this playlist, playback stops first; otherwise the size
				// is reset only with a bound cache service. Rows redraw only when something
				// changed.
				if (!(audioService == null || playlist == null)) {
					boolean thisList = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (thisList) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							String uri = playlist.getUri(trackIndex);
							audioCacheService.setSize(uri, 0);
						}
						refreshNeeded = true;
					} else if (audioCacheService != null) {
						String uri = playlist.getUri(trackIndex);
						audioCacheService.setSize(uri, 0);
						refreshNeeded = true;
					}
					if (refreshNeeded) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Stores the item and opens progress dialog 3; the fetch itself starts in
			// onPrepareDialog, which runs each time the dialog is shown.
			case 6:
				if(playlist != null){
					AudioItem item = playlist.getItem(trackIndex);
					if(item != null){
						pendingTrack = item;
						showDialog(3);
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Dialog 2 shows track info; closing it by OK or cancel clears showingTrackInfo so it is not
	 * reopened after rotation. Dialog 3 is an indeterminate progress dialog; cancelling it cancels
	 * the fetch and removes the dialog, so the next showDialog(3) builds a fresh one. Other ids go
	 * to super.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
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
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString (R.string.getting_track_info));
				progressDialog.setIndeterminate (true);
				progressDialog.setOnCancelListener (new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrack = null;
							removeDialog(3);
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

	/**
	 * Fills dialog 2 from the trackInfo fields, and for dialog 3 starts the metadata fetch that
	 * ends in showTrackInfo, which removes dialog 3 and shows dialog 2.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			// Every optional field shows its heading, divider line and text only when non-empty;
			// otherwise all three are GONE. A missing title shows the track_has_no_title text.
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
						titleView.setText(title);
					}
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);

							// Scroll description view to saved position. If there is no scroller, this will be ignored.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							// The scroll is posted so it runs after the dialog has laid out the
							// text; scrolling earlier could be limited by the content height not
							// yet measured.
							if (scrollView != null) {
								scrollView.post(new Runnable() {
					        		@Override public void run() { scrollView.scrollTo(0, trackInfoScrollY); }
				      		});
							}
						}
					}
					else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
				break;
			// This also runs when a restored dialog 3 is shown after rotation, so the fetch
			// restarts from pendingTrack. Live streams use StreamInfoTask2 unless the URI last
			// failed; asset items are read through a file descriptor; other items use
			// StreamInfoTask. Each task is kept in pendingTask so it can be cancelled.
			case 3:
				final AudioItem trackInfoItem = pendingTrack;
				if (trackInfoItem != null) {
					if (trackInfoItem.type.isLiveStream()) {
						if (isHtmlChanged(trackInfoItem.uri)) {
							pendingTrack = trackInfoItem;
							StreamInfoTask2.DownloadListener2 listener = new StreamInfoTask2.DownloadListener2() {
								@Override
								public void onStreamStats(StreamStats stats) {
									showTrackInfo(trackInfoItem, stats);
								}

								@Override
								public void onError(String uri, int code) {
									// Only I/O and parse failures mark the URI as bad; other error
									// codes just close the dialog and toast, so the next request
									// tries the stream again.
									if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE) {
										lastBadHtml = uri;
									}
									pendingTask = null;
									pendingTrack = null;
									removeDialog(3);
									Toast.makeText(Radio252456.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
								}
							};
							StreamInfoTask2 task = new StreamInfoTask2 (listener);
							pendingTask = task;
							task.execute(new String[]{trackInfoItem.uri});
						}
						else {
							showTrackInfo(trackInfoItem, StreamStats.empty());
						}
					}
					else {
						pendingTrack = trackInfoItem;
						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								showTrackInfo(trackInfoItem, info);
							}
						};
						if (trackInfoItem.isAsset()) {
							AssetInfoTask task = new AssetInfoTask (listener);
							pendingTask = task;

							// Assets live in the playlist's folder, if it has one
							try {
								String url = trackInfoItem.uri;
								String dir = playlist != null ? playlist.folder : null;
								// With folder "radio" and URI "a.mp3" the asset name is
								// "radio/a.mp3"; a null or empty folder leaves "a.mp3".
								String assetName = dir != null && !"".equals(dir) ? dir + "/" + url : url;
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
							} catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(trackInfoItem, null);
										}
									});
								}
							}
						}
						else {
							StreamInfoTask task = new StreamInfoTask (listener);
							pendingTask = task;
							task.execute(new String[]{trackInfoItem.uri});
						}
					}
				}
				else {
					// With no pending track there is nothing to fetch; the removal is posted so it
					// happens after this prepare callback rather than inside it.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Called by the fetch listeners. The pending fields are cleared at once and the UI work is
	 * posted to the handler, so dialog 3 is removed and dialog 2 shown from the message queue.
	 * Stream stats put the song title under the station title and build a stats block; any other
	 * info fills artist, album and year.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		final StreamStats stats = info instanceof StreamStats ? (StreamStats) info : null;
		pendingTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// The empty stats object is matched by reference to StreamStats.empty(), so it
					// takes the plain branch and shows only the title and description.
					if (stats != null && stats != StreamStats.empty()) {
						String lineSeparator = System.getProperty ("line.separator");
						String title = stats.getSongTitle();
						if (title.length() > 0) {
							// With item title "Station" and song "Tune", the title becomes
							// "Station", two line separators, then "Tune"; an empty song title
							// leaves just "Station".
							trackInfoTitle = item.title + lineSeparator + lineSeparator + stats.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						StringBuilder sb = new StringBuilder ();
						sb.append (getString(stats.status != 0? R.string.metadata_status_online : R.string.metadata_status_offline));
						sb.append (lineSeparator);
						sb.append (getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners));
						sb.append (lineSeparator);
						sb.append (getString(R.string.metadata_peak_listeners, stats.peakListeners));
						sb.append (lineSeparator);
						sb.append (getString(R.string.metadata_max_listeners, stats.maxListeners));
						sb.append (lineSeparator);
						sb.append (getString(R.string.metadata_bitrate, stats.bitrate));
						trackInfoShoutcast = sb.toString();

						trackInfoArtist  = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
					}
					else {
						trackInfoTitle = item.title;
						trackInfoArtist  = info != null ? info.artist : "";
						trackInfoAlbum = info != null ? info.album : "";
						trackInfoYear = info != null ? info.year : "";
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
					}

					// Ensure that if dialog is rotated, it will start from the top
					trackInfoScrollY = 0;
					// Setting showingTrackInfo before showDialog(2) matters because
					// onPrepareDialog fills the views only while it is true.
					showingTrackInfo = true;
					showDialog(2);
					isHtmlChanged(item.uri);
				}
			});
		}
	}

	/**
	 * Request 50 returns from the system write-settings screen. If writing is now allowed and a
	 * pair is pending, the ringtone action continues through saveWithPermission, which may still
	 * ask for storage permission; otherwise the pending pair is cleared. super runs for every
	 * request.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					saveWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
		// Intentionally empty
	}

	/**
	 * True for any non-null URI other than the last one that failed, so a null URI never starts a
	 * stream fetch and gets empty stats instead.
	 */
	private boolean isHtmlChanged(final String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * The local playlist's mode is used first, then the service's, then SEQUENTIAL; the value
	 * taken from a playlist can itself be null.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) mode = playlist.shuffleMode;
			else if (audioService != null) mode = audioService.getShuffleMode();
			else mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Asks the manager to load Radio252456_playlist.json with the given MAX_AGE_MILLISECS; the
	 * outcome arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes
	 * PlaylistManagerReceiver start an expand.
	 */
	private void loadPlaylist (long maxAgeMillis) {
		Intent intent = new Intent (
				"com.mivorio.dev542436.app514676.Radio252456.PlaylistManager.action.LOAD",
				null,
				this,
				Radio252456_PlaylistManager.class);
			intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252456_playlist.json");
			intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The intent carries only the file name; the list is placed with setCurrentPlaylist before the
	 * service starts, and the result comes back as PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.mivorio.dev542436.app514676.Radio252456.PlaylistManager.action.SAVE",
				null,
				this,
				Radio252456_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252456_playlist.json");
		Radio252456_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Applies the mode to both the local and the service playlist objects, which may be one
	 * instance, stores its enum name under PLAYLIST_MODE with a blocking commit, and toasts the
	 * caption when there is one. The options menu passes null, so it shows no toast.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode playlistMode, final String caption) {
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = playlistMode;
		}

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		if (caption != null && caption.length() > 0) {
			showToast(caption);
		}
	}

	/**
	 * The service takes the repeat mode through its setter while the local playlist field is set
	 * directly; the enum name is stored under REPEAT_MODE in the shared audio preferences.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String caption) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (caption != null && caption.length() > 0) {
			showToast(caption);
		}
	}

	/**
	 * Reads listIndex from this activity's private preferences; with nothing saved, 0 scrolls to
	 * the top row.
	 */
	private void restoreScrollPosition() {
		// Retrieve last scroll position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScrollPosition() {

		// Save first position visible completely
		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
			// example during layout; that is stored as 0 so the restore goes to the top.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					// Also save player state and current track index for display of the list
					if (playlist != null) {
						// Player state and current track are saved beside the scroll index for
						// showing the list.
						editor.putString ("playerState", playlist.playerState.name());

						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * One preferences file shared by the audio screens, keyed by the activity name string; shuffle
	 * and repeat modes are stored there.
	 */
	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The playlist index is set before the adapter confirms the row; a missing row returns without
	 * playing. Without a service reference nothing plays. When the reference exists but is not
	 * bound, the play intent is also used to bind; otherwise the controls are synced at once.
	 */
	private void playTrack(int trackIndex) {

		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		// Make sure that specified track is really in the playlist
		PlaylistAdapter playlistAdapter = (PlaylistAdapter)recycler.getAdapter();
		AudioItem audioItem = playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(trackIndex) : null;
		if (audioItem == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			final Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio252456.this, audioService.getClass());
			playIntent.putExtra ("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			// Clearing titleView makes the next syncPlaybackState call setTitleText again, so the
			// new track's text replaces the old one.
			titleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				syncPlaybackState();
			}
		}
	}

	/**
	 * Expands the refresh item as a progress indicator; before the menu exists it records
	 * progressWhenReady so onCreateOptionsMenu can apply it later.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Compares by isSamePlaylist, not object identity, so a reloaded copy of this list still
	 * counts as being played.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23, Marshmallow, writing system settings needs no runtime grant, so the result is
	 * true there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false,
	 * which blocks ringtone entries and ringtone setting.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * False when no cache service is bound or the name is null or empty; otherwise checks that the
	 * cache service's path for the name exists on disk.
	 */
	private boolean isCacheFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Does nothing unless the service is playing this playlist. The title is set only while
	 * titleView is null, since setTitleText then caches the view. The progress loop is removed
	 * before being posted again, so repeated syncs keep a single one-second loop.
	 */
	private void syncPlaybackState() {
		if (audioService != null && isPlayingThisPlaylist()) {
			final boolean hasTrack = audioService.hasCurrentTrack();
			if (hasTrack) {
				if (titleView == null) {
					setTitleText(audioService.getNowPlayingText());	// Updates titleView for future calls
				}
				final int milliseconds = audioService.getPosition();
				String timeString = milliseconds != -1? TimeFormatter.format (milliseconds) : "0:00";
				setTimeText (timeString);
				final boolean isPlaying = audioService.isPlaying();
				if (isPlaying && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressRunnable);
					currentTimeView.postDelayed(progressRunnable, 1000L * 1);
				}
			}
			else {
				setTimeText("0:00");
			}
			updatePlayControls (audioService.isPlaying());
		}
	}

	/**
	 * Play and pause swap: pause shows only when isPlaying is true and the service is on this
	 * playlist; otherwise play shows. Buttons are looked up again if they were not found before.
	 */
	private void updatePlayControls(boolean isPlaying) {
		final boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingThisPlaylist) {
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
			if (isPlayingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * statusText keeps the text even when the view is missing, so it survives rotation through
	 * StatusText and is reapplied in onCreate.
	 */
	private void setTitleText (String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById (R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText (text);
		}
	}

	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * "Radio".toLowerCase() plus "_event" gives "radio_event".
	 */
	private static String buildEventName() {
		String namePrefix = "Radio";
		return namePrefix.toLowerCase() + "_event";
	}

	/**
	 * With title "Song", artist "A", no album and year "1999", the text is "Song (A, 1999)"; a
	 * remote item adds a space and its URI. Without a title the URI alone is used, and with
	 * neither the inner text is empty. The result is always passed through listening_to.
	 */
	private String describeItem (AudioItem audioItem) {
		String innerText = "";
		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				String title = audioItem.title;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + year;
					} else if (hasAlbum) {
						title += album;
						if (hasYear)
							title += ", " + year;
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (audioItem.isRemote()) {
					if (title.length() > 0) title += " ";
					title += audioItem.uri;
				}
				innerText = title;
			}
			else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				innerText = audioItem.uri;
			}
		}
		return getString (R.string.listening_to, innerText);
	}

	/**
	 * One Toast is reused, so quick repeated taps replace the caption instead of queueing several
	 * toasts.
	 */
	private void showToast (String caption) {

		// Never show an empty toast
		if (caption == null || caption.length() == 0) return;

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(caption);
			toast.show();
		}
	}

	// Hands the loaded playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// A service list that is another object and not the same playlist stops the handover. For
		// the same playlist, the current track carries over: the service list's index while its
		// item still matches the service's current item, else a lookup of that item in the new
		// list by equality, then by URI. A service list equal to the local one skips that step,
		// but the playback state is still copied.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem matchItem = audioService.getCurrentItem();
						if (matchItem != null) {
							trackIndex = newPlaylist.indexOf(matchItem);

							// Fall back to matching by URI
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(matchItem.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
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
	 * Every broadcast is dropped unless the service is playing this playlist, so another screen's
	 * playback cannot change these controls. A state change redraws all rows afterward so the row
	 * markers follow the new state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Ignore audio messages for other playlists
            if (!isPlayingThisPlaylist()) {
	            return;
            }

			// Handle player status changes (i.e. preparing, stopped)
			if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
				final String playbackStateString = intent.getStringExtra ("com.mivorio.dev542436.app514676.extra.STATE");
				intent.getIntExtra ("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
				final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateString);
				// Preparing and Playing show pause and stop the blink; Paused shows play and
				// starts the blink; Stopped resets seek bar and time and clears the title unless
				// it already shows the no_track text.
				switch (playbackState) {
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayControls(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Playing:
						syncPlaybackState();
						updatePlayControls (true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayControls(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayControls(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					default:
						break;
				}
				final RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			// Update the position (seek bar)
			else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek position extra defaults to 0; without a seek bar only the time text is
				// updated.
				if (seekBar != null) {
					final int seekPosition = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					final int seekPosition = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}

			// Update the now playing text
			else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes the no_track string. When the service is stopped and the
				// current status is something else, the text is blanked instead, matching the
				// Stopped handling above.
				String text = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString (R.string.no_track);
				}
				else {
					if (audioService != null) {
						final AudioService.PlaybackState playbackState = audioService.getState();
						if (playbackState == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString (R.string.no_track))) {
								text = "";
							}
						}
					}
				}
				setTitleText(text);
			}

			// Track changes need no handling here
			else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)) {
			}

			// Audio error, usually after failure to prepare
			else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
				// Error messages replace the title text; a broadcast without a message leaves the
				// title as it is.
				final String errorMessage = intent.getStringExtra ("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitleText(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives the manager's results. Loaded and expanded lists replace the playlist field but
	 * keep the screen's current repeat and shuffle modes, are handed to the service and pushed to
	 * the adapter. A failed load falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// List was reloaded. Sync loaded data to playlist member and
			// ensure down-stream playlist references refer to updated object
			if ("com.mivorio.dev542436.app514676.Radio252456.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service exists and
				// either has no list or holds the same playlist, false when there is no service or
				// it plays a different list.
				boolean isServicePlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				// Reloaded lists keep the current repeat mode (off without a list) and shuffle
				// mode, whatever the saved file held.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio252456_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Save the reloaded list as the new master, and refresh UI
					refreshAdapter();
					savePlaylist();
					if (isServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlaybackState();
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							final AudioService.PlaybackState playbackState = audioService.getState();
							if (playbackState == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev542436.app514676.Radio252456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or rejected saved file leads to rebuilding the list from the resource
				// arrays through an expand.
				refreshPlaylist();
			}
			else if ("com.mivorio.dev542436.app514676.Radio252456.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED except that the list is not saved here, since the
				// expand request asks the manager to save it, and the spinner is hidden even when
				// no list came back.
				boolean isServicePlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist expandedPlaylist = Radio252456_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					if (isServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			}
			else if ("com.mivorio.dev542436.app514676.Radio252456.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev542436.app514676.Radio252456.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// Only ERROR_EXPANDING has an effect, hiding the spinner; other statuses are
					// ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							// If previous attempt to expand failed, hide progress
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
	 * Records the pending pair, then needs WRITE_EXTERNAL_STORAGE. After an earlier denial a
	 * rationale dialog asks first; otherwise the request goes out directly. Either way the menu
	 * group is the request code, so onRequestPermissionsResult knows which sound type to set.
	 */
	private void saveWithPermission (int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		boolean permissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		if (!permissionGranted) {
			// In the rationale path the positive button requests with pendingRequestCode, which
			// still holds this requestCode; the negative button or a cancel clears the pending
			// pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog (getString (R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio252456.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
				return;
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
				return;
			}
		}

		// requestCode is the context-menu group (1 ringtone, 2 notification, 3 alarm), and
		// trackIndex is the playlist position passed in by the menu handler. Groups map to the
		// RingtoneManager constants TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4),
		// so group 3 becomes 4, not 3. The pending pair is cleared only after the call, or left
		// set while a permission request is still outstanding.
		switch (requestCode) {
			case 1:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		// Reached only when the permission was already held, after the ringtone call.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
		// Request codes are the menu groups passed to requestPermissions in saveWithPermission, so
		// the mapping to RingtoneManager types matches it: 1 to 1, 2 to 2, 3 to 4.
		// pendingTrackIndex holds the track index.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// Cleared on every outcome, including a denial and codes passed to super.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	// trackIndex is the playlist index of the selected track
	// ringtoneType is one of: RingtoneManager.TYPE_ALARM, TYPE_NOTIFICATION, TYPE_RINGTONE
	private void setRingtone(int trackIndex, int ringtoneType) {

		// Checks run in order: external storage mounted, playlist present, valid index, not a live
		// stream, then telephony for the ringtone type only, each with its own toast. The work is
		// handed to SetRingtoneService with the item, the playlist folder and the type.
		if (isStorageMounted()) {

			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

				if (audioItem != null) {
					if (!audioItem.type.isLiveStream()) {

						// Ringtones can only be set on devices with a phone radio
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, getString (R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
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
			Toast.makeText(this, getString (R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Compares the external storage state with MEDIA_MOUNTED, so read-only and unmounted states
	 * both give false.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Maps the three RingtoneManager types to display names for toasts; any other type throws
	 * IllegalArgumentException, and setRingtone passes only those three.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		int titleId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				titleId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				titleId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				titleId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException ("Invalid type: " + ringtoneType);
		}
		return getString(titleId);
	}

	/**
	 * okListener serves both buttons and must switch on which; a back press or an outside tap goes
	 * to cancelListener instead.
	 */
	private void showConfirmDialog (String text, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Stores the pending pair and, on OK, opens the system write-settings screen for this package
	 * with request 50, which onActivityResult resumes. Cancel or a dismissal clears the pair.
	 */
	private void requestWriteSettings (final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog (
				getString (R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * A textColor of -1 means take the text color from the toolbar theme; if no theme resolves,
	 * the previous toolbarColorValue stays. Icons are tinted with SRC_IN so only their shapes take
	 * the color, and the title and time text use the same value.
	 */
	private void applyToolbarColor (int textColor) {
		int primaryColor = textColor;
		if (primaryColor == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				toolbarColorValue = primaryColor;
			}
		}
		else {
			toolbarColorValue = primaryColor;
		}

		themeTextColor = toolbarColorValue;

		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			// themeTextColor holds the theme's accent derived from toolbarColorValue, replacing
			// the copy set just above when a toolbar theme exists.
			themeTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), toolbarColorValue);
		}

		// Apply color to player controls and text
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(toolbarColorValue);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarColorValue);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * A toolbar color of -1 leaves the controls background unchanged; the text color is passed on,
	 * where -1 again means take it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady (int toolbarColor, int textColor) {
		if (toolbarColor != -1) {
			controlsBackgroundColor = toolbarColor;

			// Change color of music controls background
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(controlsBackgroundColor);
			}
		}

		// Change color of text and some music controls (e.g. play icon)
		applyToolbarColor (textColor);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout containerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Retries the content ad in the same container that onCreate used.
		AdManager.loadContentAd (this, containerLayout);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reconciles cache-service records with the playlist off the main thread and reads everything
	 * through owner, which must be set before execution. It returns whether any record changed, so
	 * onPostExecute redraws rows only then, and the loops stop early when the task is cancelled.
	 */
	final class PlaylistLoaderTask extends AsyncTask {
		Radio252456 owner;
		/**
		 * With a service, each item with an entry gets its cached flag reconciled, queued items
		 * are downloaded when auto-download is on, and stale PLAYING or STREAMING states move to
		 * STOPPED. The item the service is playing on this list then gets STREAMING, PLAYING or
		 * PAUSED.
		 */
		@Override
		protected final Object doInBackground (final Object[] params) {
			boolean changed = false;
			if (owner.playlist != null && owner.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					boolean playingThisList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem playingItem = playingThisList ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = owner.playlist.size();
					for (int i = 0;i < itemCount && !isCancelled();i ++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isPlayingItem = item.isSameAs (playingItem);
							if (owner.audioCacheService.hasEntry(url)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(url);
								if (cacheItem.cached) {
									// Clear the cached flag unless caching is enabled and the file still exists
									if (!(cacheEnabled && owner.isCacheFilePresent(cacheItem.fileName))) {
										owner.audioCacheService.setFlag(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED item without the flag gains it when caching is
									// on and the file exists; otherwise its state drops to NONE.
									// Both count as changes.
									if (cacheEnabled && owner.isCacheFilePresent(cacheItem.fileName)) {
										owner.audioCacheService.setFlag(url, true);
									}
									else {
										owner.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// The state read here is the value from before the setState calls
								// above, because cacheItem was fetched once.
								CacheItem.CacheState cacheState = cacheItem.state;
								if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										owner.audioCacheService.download(item.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!playingThisList || !isPlayingItem)) {
									// Only a row other than the one being played is moved to
									// STOPPED; the current row is set just below.
									owner.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (playingThisList && isPlayingItem) {
								CacheItem.CacheState state;
								if (owner.audioService.isPlaying()) {
									state = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								}
								else {
									// A current item that is neither playing nor paused is
									// skipped, leaving its recorded state as it was.
									if (!owner.audioService.isPaused()) {
										continue;
									}
									state = CacheItem.CacheState.PAUSED;
								}
								owner.audioCacheService.setState(url, state);
								changed = true;
							}
						}
					}
				}
				else {
					// Use all info available in playlist
					int itemCount = owner.playlist.size();
					for (int i = 0;i < itemCount && !isCancelled();i ++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (owner.audioCacheService.hasEntry(url)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(url);
								if (cacheItem.cached) {
									if (cacheEnabled && owner.isCacheFilePresent(cacheItem.fileName)) {
										continue;
									}
									owner.audioCacheService.setFlag(url, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && owner.isCacheFilePresent(cacheItem.fileName)) {
										owner.audioCacheService.setFlag(url, true);
									}
									else {
										owner.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (owner.playlist != null){
				AudioCacheService service = owner.audioCacheService;
			}
			return changed;
		}
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final void onPostExecute(Object result) {
			// The value is the Boolean returned by doInBackground; rows redraw only when it is
			// true, the task was not cancelled and the recycler exists.
			boolean changed = (Boolean)result;
			if (!isCancelled() && changed && owner.recycler != null) {

				// Notify adapter that data has changed
				RecyclerView.Adapter adapter = owner.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Hands the manager a base list through setCurrentPlaylist and the resource array ids in the
	 * intent; the manager expands it, saves to Radio252456_playlist.json and replies with
	 * PLAYLIST_EXPANDED. The intent uses the application context, and repeat starts OFF while
	 * shuffle follows getPlaylistMode.
	 */
	private void refreshPlaylist () {
		Intent intent = new Intent (
			"com.mivorio.dev542436.app514676.Radio252456.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Radio252456_PlaylistManager.class);
		final Context activity = this;
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(activity);
		expander.name = "Radio252456/radio_playlist_84";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio252456_PlaylistManager.setCurrentPlaylist(expander.build());

				intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252456_track_files);
				intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252456_track_titles);
				intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252456_track_descriptions);
				intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252456_track_types);
			intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252456_playlist.json");
			// Asks the manager to write the expanded list itself, which is why the
			// PLAYLIST_EXPANDED handler does not call savePlaylist.
			intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	    startService(intent);

			// The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
			showRefreshAction();
	}

	// Must refresh adapter after the audio service is available (it doesn't determine
	// which track is playing until then, so it should be re-run after the service is
	// initialized).
	private void refreshAdapter() {
		// Creates the adapter on first use with the audio_list_row_radio252456 row layout,
		// otherwise swaps in the current playlist object, then restores the scroll position. A
		// deferred track plays only if the service is stopped, or paused on a different list; a
		// paused same list stays paused. autoPlayTrack is consumed even when nothing plays.
		if (recycler == null) return;
		if (recycler.getAdapter() == null) {
			PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252456);
			recycler.setAdapter(playlistAdapter);
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recycler.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {

			// Support delayed auto-play
			if (autoPlayTrack >= 0) {
				boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this reads as stopped, or paused and on another
				// list.
				if (audioService.isStopped() || audioService.isPaused() && !isSameList) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack  = -1;
			}
			else {
				if (!startPending) return;
				boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSameList) {
					playTrack(0);
				}
			}
			startPending = false;
		}
	}

}
