/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, while
 * an AudioCacheService tracks downloads of playlist items. onCreate either builds the playlist
 * directly from resource arrays or asks Radio252419_PlaylistManager, through service intents, to
 * load or expand it. The manager answers with local broadcasts, which PlaylistManagerReceiver
 * handles by swapping in the new playlist, syncing it with the player service and refreshing the
 * adapter. onStart binds the player and registers three local receivers, and onStop saves the
 * playlist, unbinds and unregisters them, so the two must stay paired. Buttons, context-menu
 * entries and ringtone actions send action intents to services, with ringtone actions first
 * passing a write-settings and storage permission flow whose pending request lives in
 * permissionRequestCode and pendingRingtoneIndex.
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
 * Acts as its own click listener for the control buttons and as the row-click and context-menu
 * listener that refreshAdapter passes to PlaylistAdapter.
 */
public class Radio252419 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable queries it
	 * with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * -1 means not resolved yet; onCreate fills it from AppInfo once, and it is later passed to
	 * AppInfo.getAppName when building share text.
	 */
	int accentColor = -1;
	/**
	 * Set from a palette swatch in onToolbarSwatchReady and painted as the background of the
	 * inflated control panel.
	 */
	private int toolbarColor;

	/**
	 * -1 means no ringtone request is pending, for both this and pendingRingtoneIndex.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Holds the playlist position, which is also the context-menu item id, while a permission step
	 * is open; every branch that ends or declines the request sets both fields back to -1.
	 */
	private int pendingRingtoneIndex = -1;

	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queuing a second toast.
	 */
	private Toast toast = null;
	/**
	 * Starting colour for icons and text, replaced in applyToolbarColor from the caller's colour
	 * or the toolbar theme.
	 */
	private int textColor = -536870913;
	/**
	 * Derived in applyToolbarColor from the toolbar theme's accent, falling back to textColor when
	 * the theme attribute is absent.
	 */
	private int tintColor = -536870913;

	/**
	 * Set when the player binding connects and cleared in onDestroy; most callers null-check it
	 * because clicks and broadcasts can arrive before the bind completes.
	 */
	private AudioService audioService;
	/**
	 * serviceBound is true between onServiceConnected and onStop or a disconnect; onStop unbinds
	 * only when it is true.
	 */
	private boolean serviceBound = false;
	/**
	 * Set before bindService so a second onStart, or playTrack, does not issue another bind while
	 * one is in flight; onStop resets it with serviceBound.
	 */
	private boolean serviceBinding = false;
	/**
	 * Filled by cacheConnection; context-menu download, cancel, resize and delete actions use it
	 * directly when present and otherwise fall back to service intents.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Receives the AudioCacheService through ServiceBinder's reference and selects this screen's
	 * cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection ()
	{
		public void onServiceConnected (ComponentName name, IBinder service)
		{
			// The binder carries the service in serviceRef; get() is dereferenced without a null
			// check on the next call, so the service must still be alive when this runs.
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get ();
			cacheBound = true;
			// preload runs before switchTo, so the shared cache file is handled before the
			// screen-specific one becomes active.
			cacheService.preload ("audio_cache.dat");
			cacheService.switchTo ("Radio252419_cache.dat");
		}
		public void onServiceDisconnected (ComponentName name)
		{
			// Clearing cacheStatusHolder drops per-item cache status together with the binding.
			cacheBound = false;
			cacheStatusHolder = null;
		}
	};

	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Binds the player; on connection it reconciles this screen's playlist with whatever the
	 * service already holds and then runs any pending autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection ()
	{
		public void onServiceConnected (ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get ();
			serviceBound = true;
			// Called before the playlist checks so the title, elapsed time and buttons reflect the
			// service even when no playlist has loaded yet.
			updateNowPlayingUi ();
			if (audioService != null)
			{
				// When the service holds this playlist and is paused, the elapsed-time label
				// starts blinking, matching what the Paused broadcast does later.
				if (isPlayingThisPlaylist () && audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinker != null)
					{
						blinker.start();
					}
				}
			}
			// With no playlist yet, autoplay stays pending; refreshAdapter consumes it once the
			// playlist arrives.
			if (playlist == null || audioService == null) return;
			Playlist svcPlaylist = audioService.getPlaylist();
			// A non-empty service playlist that is the same list wins: its instance is adopted so
			// the current index and state match what is actually playing.
			if (svcPlaylist != null && svcPlaylist.size() != 0)
			{
				if (playlist.isSamePlaylist(svcPlaylist))
				{
					// The adapter is pointed at the service's instance too, so row highlighting
					// follows the service; a different non-empty service playlist is left
					// untouched by this block.
					playlist = svcPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(svcPlaylist);
                    }
				}
			}
			else
			{
				// The service had no playlist or an empty one, so this screen's playlist is handed
				// over without auto-starting playback.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
			}
			// A track index from the launching intent takes priority over playFirstPending; both
			// are cleared after use so a later reconnect does not restart playback.
			if (autoPlayTrack >= 0)
			{
				playTrack (autoPlayTrack);
				autoPlayTrack = -1;
				playFirstPending = false;
			}
			else
			{
				if (playFirstPending)
				{
					playTrack (0);
					playFirstPending = false;
				}
			}
		}
		public void onServiceDisconnected (ComponentName name)
		{
			// Only the flag is cleared; the audioService reference stays set until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Set false in onCreate; when true, the first track is played once both service and playlist
	 * are ready, in the connection callback or refreshAdapter.
	 */
	private boolean playFirstPending;
	/**
	 * Read from the "AutoPlayTrack" extra only on a fresh start; -1 means no autoplay request.
	 */
	private int autoPlayTrack = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioServiceReceiver audioServiceReceiver;

	private LocalBroadcastManager broadcastManager;
	private boolean blinkVisible = false;
	/**
	 * Each tick flips the elapsed-time view between visible and invisible, so it blinks at the
	 * timer's rate; startBlinking runs it while paused and stopBlinking restores visibility.
	 */
	private BlinkTimer blinker = new BlinkTimer (new Runnable()
	{
		public void run ()
		{
			if (timeCurrentView != null)
			{
				// blinkVisible is read before it is flipped, so the first tick makes the view
				// visible and the next hides it.
				timeCurrentView.setVisibility (blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Created on the thread that constructs the activity, so posted runnables run on the UI
	 * thread; used to move dialog changes out of dialog and task callbacks.
	 */
	private final Handler handler = new Handler ();
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	/**
	 * Updates the seek bar and elapsed time from the service position and reposts itself after
	 * 1000 ms only while the service reports playing, so ticking ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
		{
			public void run ()
			{
				if (audioService != null)
				{
					int progress;
					if (seekBar != null)
					{
						progress = audioService.getPosition ();
						// getPosition returns -1 when there is no position; the bar then receives
						// -1 and the label shows "0:00".
						if (progress != -1)
						{
							seekBar.setProgress (progress);
							setTimeText (TimeFormatter.format (progress));
						}
						else
						{
							seekBar.setProgress (progress);
							setTimeText ("0:00");
						}
						// With a seek bar the repost goes through it, otherwise through the time
						// view; onStop and updateNowPlayingUi remove callbacks from the time view.
						if (audioService.isPlaying ())
						{
							seekBar.postDelayed (progressUpdater, 1000);
						}
					}
					else
					{
						progress = audioService.getPosition ();
						if (progress != -1)
						{
							setTimeText (TimeFormatter.format (progress));
						}
						else
						{
							setTimeText ("0:00");
						}
						if (audioService.isPlaying ())
						{
							timeCurrentView.postDelayed (progressUpdater, 1000);
						}
					}
				}
			}
		};

	/**
	 * Inflated once in onCreateDialog for dialog 2 and refilled from the track fields in
	 * onPrepareDialog each time that dialog is shown.
	 */
	private View trackInfoView;

	/**
	 * Content of the track info dialog; these values and the scroll offset are written in
	 * onSaveInstanceState and read back in onCreate so an open dialog survives recreation.
	 */
	int 		trackInfoScrollY;
	String 		trackTitle;
	String 		trackAlbum;
	String 		trackArtist;
	String 		trackYear;
	String 		trackShoutcast;
	String 		trackDescription;
	AudioItem 	trackInfoItem;
	/**
	 * The running info lookup; cancelled when the progress dialog is cancelled and in onDestroy,
	 * and cleared when results or errors arrive.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last live stream whose lookup failed with code -1 or -3; isNewUrl compares
	 * against it so that stream is shown with empty stats instead of fetched again. Persisted
	 * under "LastBad7Html".
	 */
	volatile String lastFailedUrl;
	/**
	 * True while the info dialog is meant to be open; the OK button and cancel clear it, and
	 * onCreate uses it to pick a zero maximum age for the playlist load.
	 */
	boolean 	showingTrackInfo;
	/**
	 * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * replays it once the item is inflated.
	 */
	private boolean refreshSpinnerPending;
	/**
	 * Result of Playlist.isExpandable over the track type and file arrays; when true the playlist
	 * comes from the manager and is saved in onStop.
	 */
	private boolean playlistExpandable;

	/**
	 * The playlist shown in the list; it may be replaced by the service's instance or by the
	 * manager's, so other code should not keep its own copy.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private TrackInfoLoader cacheStatusHolder;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * The refresh menu item when the menu keeps it, or null, in which case spinner requests are
	 * only recorded.
	 */
	private MenuItem refreshItem;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Last text passed to setTrackTitle; saved so the title comes back after recreation, and
	 * compared with the no_track string by the stop handling.
	 */
	private String statusText;
	/**
	 * Display rotation recorded at creation, or -1 if no display was available.
	 */
	private int lastRotation = -1;
	/**
	 * Button views are cached after the first lookup; onCreate and updateControlButtons look them
	 * up only when still null.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Loads the content ad into contentAdLayout after the base class has handled its own delayed
	 * loading.
	 */
	@Override
	public void onDelayedAdLoad()
	{
	    super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(com.mivorio.dev542436.app514676.R.id.contentAdLayout));
	}
	
	/**
	 * Called with a palette swatch and a text colour; a swatch of -1 leaves the control panel
	 * background unchanged, and the colour is forwarded so -1 there means use the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady (int swatch, int color)
	{
		if (swatch != -1)
		{
			toolbarColor = swatch;
			LinearLayout controlPanel = (LinearLayout) findViewById(com.mivorio.dev542436.app514676.R.id.music_controls);
			if (controlPanel != null)
			{
				controlPanel.setBackgroundColor(toolbarColor);
			}
		}
		// Runs even when no swatch arrived, so icon and text colours still follow the supplied
		// colour.
		applyToolbarColor(color);
	}

	
	/**
	 * False, so the base class does not apply its own window colour handling for this screen.
	 */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * The parent class names come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(com.mivorio.dev542436.app514676.R.array.activity_000_classes);
	}

	/**
	 * Delegates reachability of the parent screen to the shared static checker.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Resolves textColor and tintColor, then tints the play, pause and stop icons and colours the
	 * title and time text.
	 */
	private void applyToolbarColor(int color)
	{
		int themeRes;

		// -1 asks for the toolbar theme's text colour; if the theme attribute resolves to 0,
		// textColor keeps its previous value, for example the initial field value.
		if (color == -1)
		{
			themeRes = ThemeUtils.getThemeResId (this, com.mivorio.dev542436.app514676.R.attr.toolbar_theme);
			if (themeRes != 0)
			{
				this.textColor = ThemeUtils.getTextColor (ThemeUtils.getThemedContext (this, themeRes));
			}
		}
		else
		{
			this.textColor = color;
		}
		// tintColor defaults to the text colour and is then replaced by the theme accent, which
		// receives textColor as its fallback.
		this.tintColor = this.textColor;
		themeRes = ThemeUtils.getThemeResId(this, com.mivorio.dev542436.app514676.R.attr.toolbar_theme);
		if (themeRes != 0)
		{
			this.tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext (this, themeRes), this.textColor);
		}
		// These locals shadow the fields of the same names, so the lookups below colour the views
		// without filling the cached fields.
		ImageView pauseButton;
		ImageView playButton;
		ImageView stopButton;
		TextView trackTitleView;
		TextView timeCurrentView;
		// SRC_IN paints the colour through the icon's alpha, replacing the drawable's own colour
		// while keeping its shape.
		if ((playButton = (ImageView) this.findViewById(com.mivorio.dev542436.app514676.R.id.play)) != null)
			playButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		if ((pauseButton = (ImageView) this.findViewById(com.mivorio.dev542436.app514676.R.id.pause)) != null)
			pauseButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		if ((trackTitleView = (TextView) this.findViewById(com.mivorio.dev542436.app514676.R.id.track_title)) != null)
		{
			trackTitleView.setTextColor(this.textColor);
		}
		if ((timeCurrentView = (TextView) this.findViewById(com.mivorio.dev542436.app514676.R.id.time_current)) != null)
		{
			timeCurrentView.setTextColor(this.textColor);
		}
		if ((stopButton = (ImageView) this.findViewById(com.mivorio.dev542436.app514676.R.id.stop)) != null)
			stopButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Builds the control panel and list, restores saved state, starts or skips the playlist load,
	 * and finally applies toolbar colours.
	 */
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final int maxAge;
		final Intent intent;

		// Local broadcasts from the player, ringtone and playlist services are received through
		// this manager in onStart.
		broadcastManager = LocalBroadcastManager.getInstance (this);
		setToolbarTitle(com.mivorio.dev542436.app514676.R.string.Radio252419_activity_title);
		// The control stub is inflated with radio_controls; passing View.NO_ID keeps the id from
		// the inflated layout, which onToolbarSwatchReady later looks up as music_controls.
		ViewStub controlPanelStub = (ViewStub) this.findViewById(com.mivorio.dev542436.app514676.R.id.music_controls);
		if (controlPanelStub != null)
		{
			controlPanelStub.setLayoutResource(com.mivorio.dev542436.app514676.R.layout.radio_controls);
			controlPanelStub.setInflatedId(View.NO_ID);
			if (controlPanelStub.inflate() == null)
			{
				controlPanelStub.setVisibility(View.GONE);
			}
		}
		// Each button is looked up only if not cached, then wired to onClick; a layout without a
		// button leaves it null and later code checks for that.
		if (playButton == null)
		{
			playButton = (ImageButton) this.findViewById(com.mivorio.dev542436.app514676.R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) this.findViewById(com.mivorio.dev542436.app514676.R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton) this.findViewById(com.mivorio.dev542436.app514676.R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}
		// The layout must contain the recycler view, since the next lines use it without a null
		// check; a fixed size lets RecyclerView skip relayout when contents change.
		recyclerView = ((RecyclerView) this.findViewById(com.mivorio.dev542436.app514676.R.id.recycler));
		recyclerView.setHasFixedSize (true);
		layoutManager = new LinearLayoutManager (this);
		recyclerView.setLayoutManager (layoutManager);
		// Resolved only when still at its -1 default.
		if (this.accentColor == -1)
			this.accentColor = AppInfo.getAccentColor(this);
		boolean gettingTrackInfo;
		// On recreation, the track info state, status text, spinner request and menu flags are
		// restored from the keys written by onSaveInstanceState.
		if (savedInstanceState != null)
		{
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved item means a lookup was running; this, like showingTrackInfo, later forces a
			// zero maximum age for the playlist load.
			gettingTrackInfo = this.trackInfoItem != null;
			this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackYear = savedInstanceState.getString("TrackInfoYear");
			this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// The restored title is shown at once rather than waiting for a now-playing broadcast.
			if (this.statusText != null)
			{
				setTrackTitle(statusText);
			}
			// Restored flags feed onCreateOptionsMenu, which runs after onCreate.
			this.refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			gettingTrackInfo = false;
		}
		intent = this.getIntent();
		// Intent extras are read only on a fresh start, so a rotation does not replay the autoplay
		// request.
		if (intent != null && savedInstanceState == null)
		{
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstPending = false;
		// When the manager is not already loading or expanding, this screen starts the load
		// itself; otherwise it only restores flags and shows the spinner.
		if (!Radio252419_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev542436.app514676.R.array.Radio252419_track_types, com.mivorio.dev542436.app514676.R.array.Radio252419_track_files);
			if (playlistExpandable)
			{
				// The maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms normally, and 0 when the
				// info dialog was open or a lookup was running.
				maxAge = !showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000 : 0;
				needRefreshAction = true;
				loadPlaylist (maxAge);
			}
			else
			{
				// A non-expandable playlist is built directly from the file, title, description
				// and type arrays and shown without a manager round trip.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.name = "Radio252419/radio_playlist_63";
				playlistExpander = playlistExpander.fromResources(this, com.mivorio.dev542436.app514676.R.array.Radio252419_track_files, com.mivorio.dev542436.app514676.R.array.Radio252419_track_titles, com.mivorio.dev542436.app514676.R.array.Radio252419_track_descriptions, com.mivorio.dev542436.app514676.R.array.Radio252419_track_types);
				playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				playlistExpander.shuffleMode = this.getPlaylistMode ();
				playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
				playlistExpander.ownerClassName = this.getClass ().getName ();
				playlist = playlistExpander.build();
				// With no service bound yet, refreshAdapter only fills the list and restores
				// scrolling.
				refreshAdapter();
			}
		}
		else
		{
			// Flags are recomputed only on a fresh start; after recreation the values restored
			// from the bundle are kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev542436.app514676.R.array.Radio252419_track_types, com.mivorio.dev542436.app514676.R.array.Radio252419_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The spinner request is recorded, since the menu and its refresh item are not created
			// yet at this point.
			if (Radio252419_PlaylistManager.isExpanding(this))
			{
				showRefreshSpinner();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(com.mivorio.dev542436.app514676.R.id.contentAdLayout));
		// The display is read from WindowManager; a null display leaves lastRotation at -1.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			this.lastRotation = display.getRotation();
		}
		// Colours are applied last, after the control panel is inflated, so its buttons and labels
		// exist to be tinted.
		applyToolbarColor(-1);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed ()
	{
		super.onBackPressed();
	}

	/**
	 * Returns true for a non-null URL that differs from lastFailedUrl; for example with
	 * lastFailedUrl "a", isNewUrl("a") is false and isNewUrl("b") is true, while null gives false.
	 */
	private boolean isNewUrl(String urlString)
	{
		if (urlString != null && !urlString.equals(lastFailedUrl))
		{
			return true;
		}
		return false;
	}

	/**
	 * Dialog 2 is filled from the track fields, and dialog 3, the progress dialog, starts the
	 * lookup for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog (int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		TextView textField;
		// For each of artist, album, year, stream stats and description, the heading, divider and
		// text are shown when the value is non-empty and set to GONE otherwise.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				textField = (TextView) trackInfoView.findViewById(com.mivorio.dev542436.app514676.R.id.title_text);
				if (textField != null)
				{
					// A null or empty title shows the track_has_no_title string instead.
					textField.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(com.mivorio.dev542436.app514676.R.string.track_has_no_title));
				}
				// Each section's three views are looked up separately and each one is
				// null-checked, so a layout may omit any of them.
				View artistHeading = trackInfoView.findViewById(com.mivorio.dev542436.app514676.R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(com.mivorio.dev542436.app514676.R.id.artist_line);
				textField = (TextView) trackInfoView.findViewById(com.mivorio.dev542436.app514676.R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textField != null)
					{
						textField.setText(trackArtist);
						textField.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (textField != null)
					{
						textField.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(com.mivorio.dev542436.app514676.R.id.album_heading);
				View albumLine = trackInfoView.findViewById(com.mivorio.dev542436.app514676.R.id.album_line);
				textField = (TextView) trackInfoView.findViewById(com.mivorio.dev542436.app514676.R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textField != null)
					{
						textField.setText(trackAlbum);
						textField.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (textField != null)
					{
						textField.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(com.mivorio.dev542436.app514676.R.id.year_heading);
				View yearLine = trackInfoView.findViewById(com.mivorio.dev542436.app514676.R.id.year_line);
				textField = (TextView) trackInfoView.findViewById(com.mivorio.dev542436.app514676.R.id.year_text);
				if (trackYear != null && trackYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textField != null)
					{
						textField.setText(trackYear);
						textField.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (textField != null)
					{
						textField.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(com.mivorio.dev542436.app514676.R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(com.mivorio.dev542436.app514676.R.id.shoutcast_line);
				textField = (TextView) trackInfoView.findViewById(com.mivorio.dev542436.app514676.R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textField != null)
					{
						textField.setText(trackShoutcast);
						textField.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textField != null)
					{
						textField.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(com.mivorio.dev542436.app514676.R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(com.mivorio.dev542436.app514676.R.id.description_line);
				textField = (TextView) trackInfoView.findViewById(com.mivorio.dev542436.app514676.R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textField != null)
					{
						textField.setText(trackDescription);
						textField.setVisibility(View.VISIBLE);
						// Scrolling is posted so it runs after the new text has been laid out; the
						// offset is the restored one, or 0 after a fresh lookup.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.mivorio.dev542436.app514676.R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new Runnable()
						{
							public void run ()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (textField != null)
					{
						textField.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			// Captured as final because the listeners and posted runnables below run after the
			// field may have been cleared.
			final AudioItem item = trackInfoItem;
			if (item != null)
			{
				// Live streams are queried for stream stats; other items get TrackInfo from an
				// asset file or a remote URL.
				if (item.type.isLiveStream())
				{
					// A URL that failed before skips the network and shows the item with empty
					// stats.
					if (isNewUrl(item.uri))
					{
						trackInfoItem = item;
						StreamInfoTask2.DownloadListener2 listener = new StreamInfoTask2.DownloadListener2()
						{
							public void onStreamStats (StreamStats stats)
							{
								showTrackInfo(item, stats);
							}

							// Any error clears the lookup state, closes the progress dialog and
							// shows a toast.
							public void onError (String url, int code)
							{
								// Codes -1 and -3 keep the URL in lastFailedUrl.
								if (code == -1 || code == -3)
								{
									// Only these codes record the URL, so other failures let the
									// next request try again.
									lastFailedUrl = url;
								}
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(3);
								Toast.makeText(Radio252419.this, com.mivorio.dev542436.app514676.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						};
						StreamInfoTask2 streamTask = new StreamInfoTask2(listener);
						trackInfoTask = streamTask;
						// The task runs in the background and reports through the listener above.
						streamTask.execute(new String[] {item.uri});
					}
					else
					{
						// Goes through showTrackInfo so the dialog switch still happens on the
						// handler.
						showTrackInfo(item, StreamStats.empty());
					}
				}
				else
				{
					// The item is kept in trackInfoItem so a recreation while waiting can restart
					// the lookup.
					trackInfoItem = item;
					TrackInfoListener listener = new TrackInfoListener()
					{
						public void onTrackInfo (TrackInfo trackInfo)
						{
							showTrackInfo(item, trackInfo);
						}
					};
					// Asset items are read through an AssetFileDescriptor; other items are fetched
					// by URI.
					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try
						{
							String fileName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The playlist folder prefixes the file name when non-empty; for
							// example folder "radio" and uri "a.mp3" give "radio/a.mp3", while a
							// null or empty folder leaves "a.mp3".
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							// openFd throws IOException when the asset cannot be opened, which is
							// handled below.
							assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
						}
						catch (IOException e)
						{
							// On failure the dialog still opens, with the item's title and
							// description and empty stats.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								// Posted so the dialog changes happen after onPrepareDialog
								// returns rather than inside it.
								handler.post(new Runnable()
								{
									public void run ()
									{
										showTrackInfo(item, StreamStats.empty());
									}
								});
							}
						}
					}
					else
					{
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] {item.uri});
					}
				}
			}
			else if (handler != null)
			{
				// With no pending item the progress dialog is removed on the next pass of the
				// message loop instead of during preparation.
				handler.post(new Runnable()
				{
					public void run ()
					{
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Negative positions are ignored; other positions start that track through playTrack.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0) return;
		playTrack(position);
		String eventLabel = getAnalyticsEvent();
		String actionLabel = getActivityTitleForAnalytics();
	}

	/**
	 * Share is pinned as a toolbar action with its icon or removed, and the refresh item is kept
	 * only when needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(com.mivorio.dev542436.app514676.R.menu.radio_list_options_menu, menu);
		// shareAsAction is a field set true at declaration.
		if (shareAsAction)
		{
			MenuItem shareItem = menu.findItem(com.mivorio.dev542436.app514676.R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(com.mivorio.dev542436.app514676.R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(com.mivorio.dev542436.app514676.R.id.share);
		}
		// A spinner requested before the menu existed is applied here once refreshItem is set.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(com.mivorio.dev542436.app514676.R.id.refresh);
			if (refreshSpinnerPending)
			{
				showRefreshSpinner();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(com.mivorio.dev542436.app514676.R.id.refresh);
		}
		// The base class receives the inflater and menu with false for its final argument.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Cases that leave processed false fall through to the base class after acting, so shuffle
	 * items are also seen by super.
	 */
	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		boolean processed = true;
		int action = item.getItemId();
		switch (action)
		{
		case com.mivorio.dev542436.app514676.R.id.refresh:
			// The scroll position is saved before the list is rebuilt by expanding, so
			// restoreScrollPosition can return to it.
			savePlaylistState();
			expandPlaylist();
			String eventLabel = getAnalyticsEvent();
			String actionLabel = getActivityTitleForAnalytics();
			break;
		case com.mivorio.dev542436.app514676.R.id.goto_current_track:
			Toast.makeText(Radio252419.this, com.mivorio.dev542436.app514676.R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		// Shuffle changes apply to both playlists and preferences with no toast, then continue to
		// the base class.
		case com.mivorio.dev542436.app514676.R.id.shuffle_mode_on:
			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			processed = false;
			break;
		case com.mivorio.dev542436.app514676.R.id.shuffle_mode_off:
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			processed = false;
			break;
		case com.mivorio.dev542436.app514676.R.id.repeat_mode_all:
			// Repeat items act only when a playlist exists; otherwise the base class handles the
			// item.
			if (playlist != null)
			{
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else
			{
				processed = false;
			}
			break;
		case com.mivorio.dev542436.app514676.R.id.repeat_mode_off:
			if (playlist != null)
			{
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else
			{
				processed = false;
			}
			break;
		case com.mivorio.dev542436.app514676.R.id.repeat_mode_single:
			if (playlist != null)
			{
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else
			{
				processed = false;
			}
			break;
		// Stop is sent as the service's stop action intent, not as a direct call.
		case com.mivorio.dev542436.app514676.R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case com.mivorio.dev542436.app514676.R.id.share:
			// The share text is built in order from the service's now-playing text and remote URI,
			// else the local current item, else the app name.
			String message = "";
			if (audioService != null && audioService.hasCurrentTrack())
			{
				String nowPlaying = audioService.getNowPlayingText();
				// The no_track placeholder is not shared as a title.
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(com.mivorio.dev542436.app514676.R.string.no_track)))
				{
					message = getString(com.mivorio.dev542436.app514676.R.string.listening_to, nowPlaying);
				}
				// For remote items the URI is appended after a space, or stands alone when there
				// was no title text.
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote())
				{
					if (message.length() > 0)
						message = message + " ";
					message = message + audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				// Used when the service has no current track but the local playlist has a current
				// index.
				message = formatNowPlaying(playlist.getCurrentItem());
			}
			// Falls back to "listening to" the app name resolved with the accent colour.
			if (message.length() == 0)
			{
				String appName = AppInfo.getAppName(this, accentColor);
				message = getString(com.mivorio.dev542436.app514676.R.string.listening_to, appName);
			}
			// ACTION_SEND with plain text lets the user pick any app that accepts shared text.
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", message);
			startActivity(intent);
			break;
		default:
			processed = false;
			break;
		}
		if (!processed)
		{
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Creates dialog 2, the track info view with an OK button, and dialog 3, an indeterminate
	 * progress dialog; other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		// OK and cancel both clear showingTrackInfo so the dialog is not reopened after a
		// recreation.
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its fields and scroll view.
			trackInfoView = inflater.inflate(com.mivorio.dev542436.app514676.R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(Radio252419.this)
				.setTitle(com.mivorio.dev542436.app514676.R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
						public void onClick (DialogInterface dialog, int which)
						{
							Radio252419.this.showingTrackInfo = false;
						}
						
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
						public void onCancel (DialogInterface dialog)
						{
							Radio252419.this.showingTrackInfo = false;
						}
					})
						.create();
						break;
		// Cancelling the progress dialog cancels the running task with interruption and removes
		// the dialog, so its state is not restored.
		case 3:
			ProgressDialog progress = new ProgressDialog(Radio252419.this);
			dialog = progress;
			String message = getString(com.mivorio.dev542436.app514676.R.string.getting_track_info);
			progress.setMessage(message);
			progress.setIndeterminate(true);
			// When no task is running, cancelling only dismisses the dialog and leaves
			// trackInfoItem as it was.
			DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
			{
						public void onCancel (DialogInterface dialog)
						{
							if (Radio252419.this.trackInfoTask != null)
							{
								Radio252419.this.trackInfoTask.cancel(true);
								Radio252419.this.trackInfoTask = null;
								Radio252419.this.trackInfoItem = null;
								Radio252419.this.removeDialog(3);
							}
						}
					};
			progress.setOnCancelListener(onCancelListener);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Cancels any running lookup and drops the item and service references before the base
	 * teardown.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Runs on each pause, so the list position, player state and current track are in preferences
	 * before the screen can be stopped or killed.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		// Writes to this activity's own preferences through getPreferences.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Request codes 1, 2 and 3 match the ringtone, notification and alarm requests from
	 * saveWithPermission; a grant completes the pending action with the matching RingtoneManager
	 * type.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(this.pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(this.pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(this.pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Pending state is cleared after every result, granted or not, including codes handed to
		// the base class.
		permissionRequestCode = -1;
		this.pendingRingtoneIndex = -1;
	}

	/**
	 * For expandable playlists the ads are refreshed and the manager's status decides the reload.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Non-expandable playlists were built in onCreate and need nothing here.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio252419_PlaylistManager.getStatus(this);
			// EXPANDED triggers a fresh expand and returns before the SAVED check.
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			// SAVED reloads the stored file with a 24 * 60 * 60 * 1000 = 86,400,000 ms maximum
			// age; other statuses leave the playlist as is.
			if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Marks that the instance is being retained across a configuration change; onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back; a key renamed here must be renamed there too.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The item is saved only while a lookup is pending, which is how onCreate detects that
		// case.
		if (this.trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		outState.putString("LastBad7Html", this.lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the dialog's scroll view only while it is showing;
		// otherwise the key is absent and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(com.mivorio.dev542436.app514676.R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackTitle);
		outState.putString("TrackInfoAlbum", this.trackAlbum);
		outState.putString("TrackInfoArtist", this.trackArtist);
		outState.putString("TrackInfoYear", this.trackYear);
		outState.putString("TrackInfoShoutcast", this.trackShoutcast);
		outState.putString("TrackInfoDescription", this.trackDescription);
		// The spinner request is kept even when no menu item existed yet.
		outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinnerPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player and registers the local receivers; each registration is guarded by a null
	 * check, and onStop nulls them, so repeated starts do not register twice.
	 */
	@Override
	public void onStart ()
	{
		super.onStart();
		IntentFilter filter;
		// The stored player type preference is re-read on every start.
		playbackMode = PodcastPreferences.getPlayerType (this);
		// The START intent carries PLAYER_TYPE 3, the same value this screen assigns to
		// audioService.playerType elsewhere.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent ("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);
			intent.putExtra ("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
			bindService (intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The player receiver listens for state, now-playing text, position, track and error
		// broadcasts in the DEFAULT category.
		if (audioServiceReceiver == null)
		{
			filter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			filter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null)
		{
			filter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252419.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev542436.app514676.Radio252419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev542436.app514676.Radio252419.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev542436.app514676.Radio252419.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev542436.app514676.Radio252419.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Until the binding connects, this does nothing because audioService is null.
		updateNowPlayingUi();
	}

	/**
	 * Saves the playlist, cancels cache syncing, stops blinking, unbinds, unregisters receivers
	 * and stops progress updates, undoing what onStart set up.
	 */
	@Override
	public void onStop ()
	{
		super.onStop();
		if (playlistExpandable)
		{
			// A save is skipped when the manager is already saving or expanding, since an expand
			// started by this screen is told to save afterwards.
			boolean needSave = !Radio252419_PlaylistManager.isSavingOrExpanding(this);
			if (needSave)
			{
				savePlaylist();
			}
		}
		// The task is cancelled with interruption before the service references it reads are
		// affected by unbinding.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Runs before unbinding and restores the elapsed time view to visible.
		stopBlinking();
		// Both flags are reset together so the next onStart binds again.
		if (serviceBound)
		{
			unbindService (playerConnection);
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
		// Removes a pending progress tick that would otherwise keep reposting.
		if (timeCurrentView != null)
		{
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		// The cached title and seek bar are dropped so they are looked up again after restart.
		trackTitleView = null;
		seekBar = null;
		// The spinner is collapsed and any pending spinner request is cleared.
		hideRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	////// ContextMenuListener methods

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// The group id encodes the action and the item id carries the playlist position;
		// onContextItemSelected reads both back, so these numbers must match its cases.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Group 6 opens the track info lookup for this position.
				menu.add(6, position, 0, com.mivorio.dev542436.app514676.R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(com.mivorio.dev542436.app514676.R.string.audio_context_menu_title);
			}
			// The ringtone entry needs telephony; notification, alarm and share entries depend
			// only on their flags.
			if (ringtoneEnabled && isPhoneAvailable())
			{
				menu.add(1, position, 0, com.mivorio.dev542436.app514676.R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, position, 0, com.mivorio.dev542436.app514676.R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, position, 0, com.mivorio.dev542436.app514676.R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, position, 0, com.mivorio.dev542436.app514676.R.string.audio_context_menu_share);
			}
		}
	}

	//// Play control methods
	
	@Override
	public void onClick(View v)
	{
		// Dispatches by view id to the transport, navigation, shuffle and repeat controls.
		if (v == null) return;
		int id = v.getId();
		// Player controls
		if (id == com.mivorio.dev542436.app514676.R.id.play)
		{
			if (audioService != null)
			{
				// The playlist is handed to the service before each play so a press always plays
				// from this screen's list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The current index is sent, or 0 when there is no playlist.
				intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
				startService (intent);
				String eventLabel = getAnalyticsEvent();
				String actionLabel = getActivityTitleForAnalytics();
			}
		}
		else if (id == com.mivorio.dev542436.app514676.R.id.pause)
		{
			if (audioService != null)
			{
				startService (new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == com.mivorio.dev542436.app514676.R.id.stop)
		{
			if (audioService != null)
			{
				startService (new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == com.mivorio.dev542436.app514676.R.id.prev)
		{
			// When the service holds this playlist it moves tracks itself; otherwise only the
			// local current index moves and the list is redrawn.
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				// previous() and next() change the highlighted row without starting playback.
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, com.mivorio.dev542436.app514676.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == com.mivorio.dev542436.app514676.R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, com.mivorio.dev542436.app514676.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == com.mivorio.dev542436.app514676.R.id.indicator_shuffle)
		{
			// Toggles shuffle based on the current mode and confirms the new state with a toast.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev542436.app514676.R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev542436.app514676.R.string.audio_shuffle_is_off));
			}
		}
		else if (id == com.mivorio.dev542436.app514676.R.id.indicator_repeat)
		{
			// The current repeat mode is taken from the playlist, or as OFF without one
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
			// step.
			switch (repeatMode)
			{
			case OFF:
				setRepeatMode (Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev542436.app514676.R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev542436.app514676.R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode (Playlist.RepeatMode.OFF, getString(com.mivorio.dev542436.app514676.R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The item id is the playlist position from onCreateItemContextMenu and the group id selects
	 * the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean isActionProcessed = true;
		// Items added with View.NO_ID as id belong to other menus and go to the base class.
		int position = item.getItemId();
		// Unknown groups also go to the base class.
		if (position != View.NO_ID)
		{
			int groupId = item.getGroupId();
			Intent intent;
			switch(groupId)
			{
				// Groups 1 to 3 set a ringtone, notification or alarm sound: the system
				// write-settings permission is checked first, then saveWithPermission handles
				// storage permission.
				case 1:
				if (ringtoneEnabled)
				{
					// Without write-settings permission, requestSettingsPermission sends the user
					// to system settings and resumes in onActivityResult.
					if (canWriteSettings())
					{
						saveWithPermission(1, position);
					}
					else
					{
						requestSettingsPermission(1, position);
					}
				}
				break;
				
				case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						saveWithPermission(2, position);
					}
					else
					{
						requestSettingsPermission(2, position);
					}
				}
				break;
				
				case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						saveWithPermission(3, position);
					}
					else
					{
						requestSettingsPermission(3, position);
					}
				}
				break;
				
				// Shares the formatted item text, or shows a toast when the item or playlist is
				// missing.
				case 4:
				if (shareEnabled)
				{
					intent = null;
					int messageId = 0;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							String message = formatNowPlaying(audioItem);
							// Falls back to "listening to" the app name when the formatted text is
							// empty.
							if (message.length() == 0)
							{
								String appName = AppInfo.getAppName(this, accentColor);
								message = getString(com.mivorio.dev542436.app514676.R.string.listening_to, appName);
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", message);
						}
						else
						{
							messageId = com.mivorio.dev542436.app514676.R.string.error_could_not_get_selected_item;
						}
					}
					else
					{
						messageId = com.mivorio.dev542436.app514676.R.string.error_no_playlist;
					}
					if (intent != null)
					{
						startActivity(intent);
					}
					else if (messageId > 0)
					{
						Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
					}
				}
				break;
					
				// The item is stored first because showDialog(3) leads to onPrepareDialog, which
				// starts the lookup from trackInfoItem.
				case 6:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;

				// Group 11 downloads the item and autoplays it when done, for downloadable items
				// that are not live streams.
				case 11:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Separate request codes from RequestCodes.next keep the play and load
						// PendingIntents from replacing each other or earlier ones.
						int requestCode = RequestCodes.next();
						String mediaTitle = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
						if (playlist != null)
						{
							playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", Radio252419_PlaylistManager.getKeyPrefix());
						if (mediaTitle != null && !mediaTitle.isEmpty())
						{
							playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", mediaTitle);
						}
						// The manager's load intent for this screen's playlist file is attached as
						// a PendingIntent alongside the track index and playlist id.
						Intent loadIntent = Radio252419_PlaylistManager.createLoadIntent(this, "Radio252419_playlist.json");
						playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						// The download is started directly on the bound cache service, or through
						// a DOWNLOAD intent with AUTOPLAY set when it is not bound.
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null)
						{
							// The direct call passes the autoplay intent with the two boolean
							// flags false and true.
							if (cacheService != null)
							{
								cacheService.startDownload (audioItem.uri, false, true, autoplayIntent);
							}
							else
							{
								intent = new Intent ("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra ("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
								intent.putExtra ("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
								intent.putExtra ("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService (intent);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, com.mivorio.dev542436.app514676.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

				// Group 12 downloads without autoplay under the same downloadable and not-live
				// conditions.
				case 12:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.download(audioItem.uri);
						}
						else
						{
							intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
				
				// Group 13 cancels a download, and only when the cache service is bound, since
				// there is no intent fallback.
				case 13:
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
				
				// Groups 14 and 15 both play the item at this position.
				case 14:
				case 15:
				playTrack(position);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;

				// Pause and stop act only when the service holds this playlist and this row is its
				// current track.
				case 16:
				if (audioService != null && playlist != null)
				{
					// The service is first set to player type 3 without autoplay, matching the
					// other play paths.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService (intent);
					}
				}
				break;
				
				case 17:
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService (intent);
					}
				}
				break;
				
				// Group 18 stops playback if this row is current, and with a bound cache service
				// sets the item's cached size to 0; the list is redrawn when either happened.
				case 18:
				if (audioService != null && playlist != null)
				{
					boolean updateList = false;
					// Without a bound cache service a non-current row is left unchanged and no
					// redraw happens.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (cacheService != null)
						{
							cacheService.setSize(playlist.getUri(position), 0);
						}
						updateList = true;
					}
					else if (cacheService != null)
					{
						cacheService.setSize(playlist.getUri(position), 0);
						updateList = true;
					}
					if (updateList)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
				
				// Group 19 deletes the cached copy directly or through a DELETE intent to the
				// cache service.
				case 19:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (cacheService != null)
						{
							cacheService.delete(audioItem.uri);
						}
						else
						{
							intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
					
				default:
				isActionProcessed = super.onContextItemSelected(item);
				break;
			}
		}
		else
		{
			isActionProcessed = super.onContextItemSelected(item);
		}
		return isActionProcessed;
	}

	/**
	 * Builds text of the form title (artist, album, year) with missing parts left out, adds the
	 * URI for remote items, and wraps the result in the listening_to string.
	 */
	private String formatNowPlaying(AudioItem item)
	{
		String format = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// With a title "Song", artist "A", no album and year "1999", the text becomes
				// "Song (A, 1999)"; with only an album "B" it becomes "Song (B)".
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " ";
					title += "(";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
						{
							title += ", ";
							title += album;
						}
						if (hasYear)
						{
							title += ", ";
							title += year;
						}
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
						{
							title += ", ";
							title += year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}
				// Remote items get a space and their URI appended after the title text.
				if (item.isRemote())
				{
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
				format = title;
			}
			else
			{
				// Without a title, a non-empty URI stands in; with neither, the empty text is
				// still passed to listening_to.
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					format = item.uri;
				}
			}
		}
		// The returned string comes from listening_to even when format is empty.
		return getString(com.mivorio.dev542436.app514676.R.string.listening_to, format);
	}

	/**
	 * Records the pending request so the permission callback can finish it. position is the menu
	 * item id, which is the playlist position.
	 */
	private void saveWithPermission(int requestCode, final int position)
	{
		// The request is stored before any dialog or system prompt so the callbacks can resume it.
		permissionRequestCode = requestCode;
		pendingRingtoneIndex = position;
		// Storage permission is checked next; when missing, the system request reports to
		// onRequestPermissionsResult with the same code 1, 2 or 3.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale should be shown, the confirm dialog explains first and OK issues
			// the request; Cancel or dismissal clears the pending state.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(com.mivorio.dev542436.app514676.R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener;
				listener = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						switch (id)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// Reads permissionRequestCode at click time, which was set above when
							// this dialog was shown.
							ActivityCompat.requestPermissions(Radio252419.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
							break;
						default:
							permissionRequestCode = -1;
							pendingRingtoneIndex = -1;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						pendingRingtoneIndex = -1;
					}
				};
				showConfirmDialog(message, listener, cancelListener);
			}
			else
			{
				// No rationale needed, so the system prompt is shown directly.
				ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// With storage already granted, codes 1, 2 and 3 map to ringtone, notification and
			// alarm types and the request is finished at once.
			switch (requestCode)
			{
			case 1:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			// Cleared after finishing so a later permission callback does not repeat it.
			permissionRequestCode = -1;
			pendingRingtoneIndex = -1;
		}
	}

	/**
	 * Before API 23 write-settings access needs no runtime grant and this returns true; from API
	 * 23 Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Handles the return from the write-settings screen opened by requestSettingsPermission, then
	 * always forwards to the base class.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code passed to startActivityForResult in requestSettingsPermission.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// If access was granted and a request is pending, the flow continues into the
				// storage permission step.
				if (this.permissionRequestCode != -1 && this.pendingRingtoneIndex != -1)
				{
					saveWithPermission(permissionRequestCode, pendingRingtoneIndex);
				}
			}
			else
			{
				// Denied access drops the pending request.
				this.permissionRequestCode = -1;
				this.pendingRingtoneIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Asks the user, in a confirm dialog, to allow writing system settings; OK opens the system
	 * screen for this package and the result arrives in onActivityResult.
	 */
	private void requestSettingsPermission(int requestCode, final int position)
	{
		permissionRequestCode = requestCode;
		pendingRingtoneIndex = position;
		String message = getString(com.mivorio.dev542436.app514676.R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener;
		listener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				switch (id)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI makes the system settings screen open on this app's entry.
					intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
					// The result code must stay 50 to match onActivityResult.
					startActivityForResult(intent, 50);
					break;
				default:
					permissionRequestCode = -1;
					pendingRingtoneIndex = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				pendingRingtoneIndex = -1;
			}
		};
		showConfirmDialog(message, listener, cancelListener);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		this.setContentView(com.mivorio.dev542436.app514676.R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(com.mivorio.dev542436.app514676.R.string.Radio252419_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * Gives "radio_event": "Radio" lowercased followed by "_event".
	 */
	private static String getAnalyticsEvent()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Asks the manager to load the saved playlist file if younger than maxAgeMsecs; it answers
	 * with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
	 */
	private void loadPlaylist (long maxAgeMsecs)
	{
		Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252419.PlaylistManager.action.LOAD", null, this, Radio252419_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252419_playlist.json");
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
		startService(intent);
	}

	/**
	 * Clears the lookup state, then on the handler closes the progress dialog, fills the track
	 * fields from the item and its info, and opens dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo info)
	{
		// Cleared first so a recreation after this point does not restart the finished lookup.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
			handler.post(new Runnable()
			{
					public void run ()
					{
						removeDialog(3);
						String trackInfo;
						// Stats count only when they are not the StreamStats.empty() instance,
						// compared by reference.
						if (info instanceof StreamStats && info != StreamStats.empty()) {
							StreamStats stats = (StreamStats) info;
							String nl = System.getProperty("line.separator");
							String songTitle = stats.getSongTitle();
							// With a song title the dialog title becomes the item title, two line
							// breaks and the song title; an empty song title leaves just the item
							// title.
							Radio252419.this.trackTitle = songTitle.length() > 0 ? item.title + nl + nl + stats.getSongTitle() : item.title;
							String status;
							// A nonzero status shows the online string, 0 the offline one;
							// listener counts and bitrate follow on separate lines.
							if (stats.status != 0)
							{
								status = getString(com.mivorio.dev542436.app514676.R.string.metadata_status_online);
							}
							else
							{
								status = getString(com.mivorio.dev542436.app514676.R.string.metadata_status_offline);
							}
							trackInfo = status + nl;
							trackInfo += getString(com.mivorio.dev542436.app514676.R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + nl;
							trackInfo += getString(com.mivorio.dev542436.app514676.R.string.metadata_peak_listeners, stats.peakListeners) + nl;
							trackInfo += getString(com.mivorio.dev542436.app514676.R.string.metadata_max_listeners, stats.maxListeners) + nl;
							trackInfo += getString(com.mivorio.dev542436.app514676.R.string.metadata_bitrate, stats.bitrate);
						}
						else
						{
							Radio252419.this.trackTitle = item.title;
							trackInfo = "";
						}
						Radio252419.this.trackShoutcast = trackInfo;
						// A null info gives empty artist, album and year, which hides those
						// sections in onPrepareDialog.
						Radio252419.this.trackArtist = info != null ? info.artist : "";
						Radio252419.this.trackAlbum = info != null ? info.album : "";
						Radio252419.this.trackYear = info != null ? info.year : "";
						// The description comes from the playlist item, not from the lookup.
						Radio252419.this.trackDescription = item.description;
						// The scroll offset resets so a new dialog opens at the top.
						Radio252419.this.trackInfoScrollY = 0;
						Radio252419.this.showingTrackInfo = true;
						showDialog(2);
						isNewUrl(item.uri);
					}
			});
	}

	/**
	 * Applies the mode to this screen's playlist and the service's, which may be the same object,
	 * and persists it under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg)
	{
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = mode;
		}
		Playlist svcPlaylist = null;
		if (this.audioService != null)
		{
			svcPlaylist = this.audioService.getPlaylist();
		}
		if (svcPlaylist != null)
		{
			svcPlaylist.shuffleMode = mode;
		}
		// commit writes synchronously, so the mode is stored before the method returns.
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// Stored as the enum name.
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0)
		{
			showToast(toastMsg);
		}
	}

	/**
	 * Applies the mode to the service and the local playlist and persists it under REPEAT_MODE; a
	 * toast appears only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0)
		{
			showToast(toastMsg);
		}
	}
	
	/**
	 * OK and Cancel share one listener, which tells them apart by the button id; dismissing by
	 * back or outside touch goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		Dialog dialog = null;
		// Built with the support AlertDialog and shown at once rather than managed through
		// onCreateDialog, so it is not recreated after rotation.
		dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create();
		dialog.show();
	}

	/**
	 * Shows pause instead of play only when playback is on and the service holds this playlist;
	 * every other case shows play.
	 */
	private void updateControlButtons(boolean isPlaying)
	{
		// Passing true while another playlist plays still shows the play button.
		boolean showPause = isPlaying && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = ((ImageButton) this.findViewById(com.mivorio.dev542436.app514676.R.id.play));
		if (playButton != null)
		{
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = ((ImageButton) this.findViewById(com.mivorio.dev542436.app514676.R.id.pause));
		if (pauseButton != null)
		{
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Empty or null messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// The toast is created once with empty text and reused, so rapid messages replace each
			// other.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Checks in order for mounted external storage, a playlist, a valid index, a non-live item
	 * and, for ringtones, telephony; then SetRingtoneService receives the item, folder and type.
	 */
	private void setRingtone(int position, int type)
	{
		String typeName;
		// Each failed check shows its own toast naming the sound type where relevant.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				if (item != null)
				{
					if (!item.type.isLiveStream())
					{
						// Only the ringtone type requires telephony; notification and alarm sounds
						// proceed without it.
						if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(Radio252419.this, com.mivorio.dev542436.app514676.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							// The item and the playlist folder let the service find the audio
							// file.
							Intent intent = new Intent(Radio252419.this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
					else
					{
						typeName = Radio252419.this.getRingtoneTypeName(type);
						Toast.makeText(Radio252419.this, getString(com.mivorio.dev542436.app514676.R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(Radio252419.this, com.mivorio.dev542436.app514676.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Radio252419.this, com.mivorio.dev542436.app514676.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			typeName = Radio252419.this.getRingtoneTypeName(type);
			Toast.makeText(Radio252419.this, getString(com.mivorio.dev542436.app514676.R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reports the phone as available unless TelephonyManager says PHONE_TYPE_NONE; a missing
	 * service also counts as available.
	 */
	private boolean isPhoneAvailable()
	{
		boolean available = true;
		TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telMgr != null)
		{
			if (telMgr.getPhoneType () == TelephonyManager.PHONE_TYPE_NONE)
				available = false;
		}
		return available;
	}

	/**
	 * The manager reads the playlist from its static current slot, so it is set before the SAVE
	 * intent is started.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252419.PlaylistManager.action.SAVE", null, this, Radio252419_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252419_playlist.json");
		// Sharing this slot means a later load or expand replaces what a pending save would write.
		Radio252419_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * True only in the MEDIA_MOUNTED state; read-only and unmounted states count as not mounted.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals (Environment.getExternalStorageState ());
	}

	/**
	 * Sets the local current index, then starts playing it through the service; nothing is started
	 * without an adapter item or a bound service.
	 */
	private void playTrack (int index)
	{
		if (playlist != null)
		{
			// The index is set even if playback cannot start, so the highlight still moves.
			playlist.setCurrentIndex(index);
		}
		// The item comes from the adapter, whose playlist normally matches the field.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null)
		{
			item = (AudioItem) adapter.getItem(index);
		}
		else
		{
			item = null;
		}
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, Radio252419.this, audioService.getClass());
				intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing the cached title view makes updateNowPlayingUi set the title again from
				// the service.
				this.trackTitleView = null;
				// If the binding dropped, the play intent is reused to bind again; otherwise the
				// UI refreshes now.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateNowPlayingUi();
				}
			}
		}
	}

	/**
	 * statusText is recorded even when the view cannot be found, so it can be saved and restored.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) this.findViewById(com.mivorio.dev542436.app514676.R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * The time view is looked up lazily and cached for the progress updater and blinker.
	 */
	private void setTimeText (String time)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(com.mivorio.dev542436.app514676.R.id.time_current);
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(time);
		}
	}

	/**
	 * Resets the seek bar to 0 and the label to "0:00", looking the bar up if not cached.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(com.mivorio.dev542436.app514676.R.id.seekbar);
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Starts the blinker that toggles the elapsed-time view.
	 */
	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	/**
	 * Stops blinking and forces the time view visible so it is not left hidden mid-blink; does
	 * nothing until the time view has been found.
	 */
	private void stopBlinking()
	{
		if (blinker != null && timeCurrentView != null)
		{
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Maps RingtoneManager ringtone, notification and alarm types to display names for toasts.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int typeNameRes;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeNameRes = com.mivorio.dev542436.app514676.R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeNameRes = com.mivorio.dev542436.app514676.R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeNameRes = com.mivorio.dev542436.app514676.R.string.alarm_sound;
				break;
			default:
				// Any other type throws, so callers must pass one of the three.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(typeNameRes);
	}

	/**
	 * Background pass that reconciles cache entries for the playlist with files on disk and with
	 * the player's state, then redraws the list if anything changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be assigned before execute, since doInBackground dereferences it without a check.
		 */
		Radio252419 activity;

		protected final void onCancelled()
		{
		}
		
		/**
		 * Returns a Boolean telling onPostExecute whether any entry changed.
		 */
		protected final Object doInBackground(Object[] params)
		{
			boolean doUpdate = false;
			// Work happens only with both a playlist and a bound cache service.
			if (this.activity.playlist != null && this.activity.cacheService != null)
			{
				boolean caching = CacheSettings.isCacheEnabled();
				boolean queue = CacheSettings.isAutoDownloadEnabled();
				AudioItem current = null;
				// With a player bound, each entry is also compared with the service's current
				// item.
				if (this.activity.audioService != null)
				{
					// When the service holds another playlist, current is an empty item so no row
					// counts as playing.
					boolean playing = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					if (playing)
					{
						current = this.activity.audioService.getCurrentItem();
					}
					else
					{
						current = AudioItem.empty();
					}
					int count = this.activity.playlist.size();
					// The loop also stops as soon as the task is cancelled.
					for (int i = 0; i < count && !this.isCancelled(); i++)
					{
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							boolean itemPlaying = item.isSameAs(current);
							// Items without a cache entry skip the cache checks but can still get
							// a playback state below.
							if (this.activity.cacheService.hasEntry(url))
							{
								CacheItem.CacheState cacheState;
								CacheItem cacheInfo = this.activity.cacheService.getItem(url);
								// An entry flagged cached loses the flag when caching is off, the
								// file name is empty or the file is gone.
								if (cacheInfo.cached)
								{
									// The file is found through getCachePath for the stored file
									// name.
									boolean isCached = caching && this.activity.cacheService != null && cacheInfo.fileName != null && cacheInfo.fileName.length() > 0 && new File(this.activity.cacheService.getCachePath(cacheInfo.fileName)).exists();
									if (!isCached)
									{
										this.activity.cacheService.setFlag(url, false);
										doUpdate = true;
									}
								}
								else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED)
								{
									// An entry marked DOWNLOADED but not flagged is flagged when
									// its file exists, or reset to NONE otherwise.
									boolean isCached = caching && this.activity.cacheService != null && cacheInfo.fileName != null && cacheInfo.fileName.length() > 0 && new File(this.activity.cacheService.getCachePath(cacheInfo.fileName)).exists();
									if (isCached)
									{
										this.activity.cacheService.setFlag(url, true);
									}
									else
									{
										this.activity.cacheService.setState(url, CacheItem.CacheState.NONE);
									}
									doUpdate = true;
								}
								cacheState = cacheInfo.state;
								// With automatic downloads on, QUEUED entries start downloading if
								// downloadable and not live.
								if (queue && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										this.activity.cacheService.download(item.uri);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									// Entries still marked PLAYING or STREAMING that are not the
									// service's current item become STOPPED.
									if (!playing || !itemPlaying)
									{
										this.activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
										doUpdate = true;
									}
								}
							}
							// The current item's entry gets STREAMING, PLAYING or PAUSED from the
							// service's state.
							if (playing)
							{
								if (itemPlaying)
								{
									CacheItem.CacheState updateState;
									AudioCacheService cacheService = null;
									// Streaming playback maps to STREAMING and local playback to
									// PLAYING.
									if (this.activity.audioService.isPlaying ())
									{
										if (this.activity.audioService.isStreaming())
										{
											cacheService = this.activity.cacheService;
											updateState = CacheItem.CacheState.STREAMING;
										}
										else
										{
											cacheService = this.activity.cacheService;
											updateState = CacheItem.CacheState.PLAYING;
										}
									}
									else if (this.activity.audioService.isPaused())
									{
										cacheService = this.activity.cacheService;
										updateState = CacheItem.CacheState.PAUSED;
									}
									else
									{
										// A current item that is neither playing nor paused is
										// left unchanged.
										continue;
									}
									cacheService.setState (url, updateState);
									doUpdate = true;
								}								
							}
						}
					}
				}
				else
				{
					// Without a player service only the file checks run; continue skips entries
					// that need no change.
					int count = this.activity.playlist.size();
					for (int i = 0; i < count && !this.isCancelled(); i++)
					{
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							if (this.activity.cacheService.hasEntry(url))
							{
								CacheItem cacheInfo = this.activity.cacheService.getItem(url);
								// A cached entry whose file is present is skipped; one whose file
								// is gone loses its flag.
								if (cacheInfo.cached)
								{
									boolean isCached = caching && this.activity.cacheService != null && cacheInfo.fileName != null && cacheInfo.fileName.length() > 0 && new File(this.activity.cacheService.getCachePath(cacheInfo.fileName)).exists();
									if (!isCached)
									{
										this.activity.cacheService.setFlag(url, false);
									}
									else
										continue;
								}
								else if (cacheInfo.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								else
								{									
									// Same DOWNLOADED handling as the bound branch above.
									boolean isCached = caching && this.activity.cacheService != null && cacheInfo.fileName != null && cacheInfo.fileName.length() > 0 && new File(this.activity.cacheService.getCachePath(cacheInfo.fileName)).exists();
									if (isCached)
									{
										this.activity.cacheService.setFlag(url, true);
									}
									else
									{
										this.activity.cacheService.setState(url, CacheItem.CacheState.NONE);
									}
								}
								doUpdate = true;
							}
						}
					}
				}
			}
			else if (this.activity.playlist != null)
			{
				AudioCacheService cacheService = this.activity.cacheService;
			}
			// The boxed result is unboxed in onPostExecute.
			return Boolean.valueOf(doUpdate);
		}
		
		/**
		 * Redraws only if the task was not cancelled, something changed and the list still exists.
		 */
		protected final void onPostExecute(Object result)
		{
			boolean doUpdate = ((Boolean)result).booleanValue();
			// A full redraw is used because any row may have changed.
			if (!this.isCancelled() && doUpdate && this.activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Stores a playlist shell with name and modes in the manager's static slot and asks the
	 * manager to fill it from the resource arrays, saving the result afterwards.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252419.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio252419_PlaylistManager.class);
		// The shell uses the same name, load mode and repeat OFF as the playlist built in
		// onCreate, with the current shuffle mode.
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.name = "Radio252419/radio_playlist_63";
		playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistExpander.shuffleMode = this.getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = this.getClass().getName();
		// Must be set before startService, since the manager reads the slot when it handles the
		// intent.
		Radio252419_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev542436.app514676.R.array.Radio252419_track_files);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev542436.app514676.R.array.Radio252419_track_titles);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev542436.app514676.R.array.Radio252419_track_descriptions);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev542436.app514676.R.array.Radio252419_track_types);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252419_playlist.json");
		// Saving after expanding is why onStop skips its own save while the manager is expanding.
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stays until PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING arrives.
		this.showRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use, or points it at the current playlist, restores scrolling,
	 * and runs pending autoplay when a service is bound.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
			return;
		// The adapter receives this activity three times as context and listeners, plus the row
		// layout.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter (new PlaylistAdapter(this, this, this, playlist, com.mivorio.dev542436.app514676.R.layout.audio_list_row_radio252419));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
            	adapter.setPlaylist(playlist);
            }
		}
		// Scrolling is restored from the saved first visible row each time the playlist is set.
		restoreScrollPosition ();
		if (playlist != null && audioService != null)
		{
			// Autoplay waits until both playlist and service exist; the connection callback covers
			// the other order.
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this plays when the service is stopped, or paused
				// on a different playlist; paused on this playlist keeps the paused track.
				if (audioService.isStopped () || audioService.isPaused() && !samePlaylist)
				{
					playTrack(autoPlayTrack);
				}
				// The request is dropped even when the condition declined to play.
				autoPlayTrack = -1;
			}
			else if (playFirstPending)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped () || audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}
			playFirstPending = false;
		}
	}

	/**
	 * Private preferences file holding the shuffle and repeat modes.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Takes the playlist's shuffle mode, else the service's, else SEQUENTIAL; a playlist whose
	 * mode is null yields null.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else
			{
				if (audioService != null)
				{
					shuffleMode = audioService.getShuffleMode();
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the row saved under listIndex, defaulting to 0.
	 */
	private void restoreScrollPosition()
	{
		int listIndex = 0;
		// getPreferences is this activity's own file, where savePlaylistState writes.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Saves the first fully visible row, the player state and the current track index to this
	 * activity's preferences.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, for example during layout, and is stored as 0.
			int current = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (current == -1)
			{
				current = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", current);
					if (playlist != null)
					{
						// Player state is stored by enum name, so renaming PlayerState values
						// changes what is saved.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds the same playlist, whether it is playing, paused or stopped.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean isPlaying = false;
		if (audioService != null && playlist != null)
		{
			Playlist svcPlaylist = audioService.getPlaylist();
			if (playlist.isSamePlaylist(svcPlaylist))
			{
				isPlaying = true;
			}
		}
		return isPlaying;
	}

	/**
	 * Collapses the refresh action view and clears any pending spinner request.
	 */
	private void hideRefreshSpinner()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinnerPending = false;
	}
	
	/**
	 * Expands the refresh action view when the item exists; otherwise records the request for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshSpinner()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshSpinnerPending = false;
		}
		else
		{
			refreshSpinnerPending = true;
		}
	}

	/**
	 * Refreshes title, elapsed time and buttons only while the service holds this playlist.
	 */
	private void updateNowPlayingUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				// The title is set only when the view is not cached, which playTrack and onStop
				// arrange by clearing it.
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				String time = position != -1 ? TimeFormatter.format (position) : "0:00";
				setTimeText(time);
				// While playing, progress ticking restarts, with earlier callbacks removed first
				// so two tick chains never run together.
				if (audioService.isPlaying() && timeCurrentView != null)
				{
					// Requires the time view, which setTimeText above has just looked up.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}
			// The buttons follow the service's playing state on both branches.
			updateControlButtons(audioService.isPlaying());
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public SetRingtoneReceiver ()
		{
		}
		
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's broadcasts: loaded or expanded playlists are swapped in, a
	 * missing file triggers expansion, and expansion errors stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// PLAYLIST_SAVED needs no action here.
			String action = intent.getAction();
			if ("com.mivorio.dev542436.app514676.Radio252419.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the swap, so it asks whether the service has no playlist or
				// holds the one being replaced.
				boolean handToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Repeat and shuffle are carried over from the old playlist so a reload does not
				// reset the user's modes.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// The loaded playlist is read from the manager's static slot, not from the intent.
				Playlist newPlaylist = Radio252419_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
				    playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncPlaylist aligns the new list's current track and state with the service
					// before the adapter shows it.
					syncPlaylist (playlist);
					refreshAdapter();
					// The loaded playlist is written back through the manager.
					savePlaylist ();
					// Assigns player type 3 together with the playlist, as the other hand-over
					// paths do.
					if (handToService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlayingUi();
					if (audioService != null)
					{
						if (isPlayingThisPlaylist())
						{
							if (audioService.getState() == AudioService.PlaybackState.Paused)
							{
								startBlinking ();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev542436.app514676.Radio252419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file, so the playlist is rebuilt from the resource arrays.
				expandPlaylist ();
			}
			else if ("com.mivorio.dev542436.app514676.Radio252419.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same swap as for PLAYLIST_LOADED, without saving, since the expand request
				// already asked the manager to save.
				boolean handToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio252419_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
				    playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist (playlist);
					refreshAdapter();
					if (handToService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner is hidden even when the manager's slot held no playlist.
				hideRefreshSpinner();
			}
			else if ("com.mivorio.dev542436.app514676.Radio252419.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev542436.app514676.Radio252419.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// STATUS holds a PlaylistStatus name; valueOf throws IllegalArgumentException for
				// an unknown name.
				String statusType = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
				if (statusType != null)
				{
					// Only ERROR_EXPANDING has a visible effect, hiding the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusType);
					switch (status)
					{
					case ERROR_EXPANDING:
						hideRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Aligns pl's current index and player state with the service's playlist, then installs pl in
	 * the service; an unrelated service playlist is left alone.
	 */
	private void syncPlaylist(final Playlist pl)
	{
		if (audioService != null && pl != null)
		{
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null)
			{
				Playlist.prepare();
				// The index is recomputed only when the service playlist is a different object
				// that isSamePlaylist still matches.
				if (!svcPlaylist.equals(playlist))
				{
					// A playlist that is not the same list stops here, so the service keeps its
					// own.
					if (!svcPlaylist.isSamePlaylist(pl))
					{
						return;
					}
					// The service's index is used when it points at the item the service is
					// actually playing.
					int index = svcPlaylist.getCurrentIndex();
					// Otherwise the current item is searched in pl by item, then by URI; for
					// example an item found only at URI index 4 makes 4 the new index.
					if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							// indexOf returns -1 when absent, which triggers the URI search.
							index = pl.indexOf(item);
							if (index == -1)
							{
								// A URI match can still be -1, which the validity check below
								// rejects.
								index = pl.indexOfUri(item.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// Invalid indexes, including -1, leave pl's current index as it was.
					if (pl.isValidIndex(index))
					{
						pl.setCurrentIndex(index);
					}
				}
				// The player state is copied whenever the service had a playlist, so the list
				// shows the right play or pause marker.
				pl.playerState = audioService.getState();
			}
			// Installed even when the service had no playlist before.
			audioService.setPlaylist(pl);
			audioService.playerType = 3;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (final Context context, Intent intent)
		{
		}
	}

	/**
	 * Mirrors the player's broadcasts into the title, time, seek bar, buttons and blinking, and
	 * ignores them while the service holds another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();
			// The check is made for each broadcast, so switching playlists elsewhere silences this
			// screen at once.
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
				intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
				// STATE holds an AudioService.PlaybackState name; a missing or unknown name makes
				// valueOf throw.
				switch (AudioService.PlaybackState.valueOf(state))
				{
				// Preparing shows the title and pause button, stops blinking and resets the time
				// to "0:00".
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updateControlButtons(true);
					stopBlinking();
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				// Stopped resets progress, shows play and stops blinking.
				case Stopped:
					resetProgress();
					updateControlButtons(false);
					stopBlinking();
					// The title is cleared unless it already shows the no_track text, which is
					// kept.
					if (statusText != null && !statusText.equals(getString(com.mivorio.dev542436.app514676.R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;
				// Playing restarts progress ticking through updateNowPlayingUi.
				case Playing:
					updateNowPlayingUi();
					updateControlButtons(true);
					stopBlinking();
					break;
				// Paused shows play and starts blinking the elapsed time.
				case Paused:
					updateControlButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				// Rows are redrawn after every state change so the current row's marker updates.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position defaults to 0 when the extra is missing; the seek bar updates
					// only if it has been found.
					int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty or missing text shows the no_track string instead.
				String nowPlaying = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
				// Non-empty text is blanked while the service is stopped and the title is not
				// already no_track, so a stopped player does not show a stale track name.
				if (nowPlaying != null && nowPlaying.length() != 0)
				{
					// For example, stopped with statusText "Song" makes the title empty, while
					// statusText equal to no_track keeps the new text.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(com.mivorio.dev542436.app514676.R.string.no_track)))
					{
						nowPlaying = "";
					}
				}
				else
				{
					// The placeholder is set through setTrackTitle, so it also becomes statusText.
					nowPlaying = getString(com.mivorio.dev542436.app514676.R.string.no_track);
				}
				setTrackTitle(nowPlaying);
			}
			else if (!"com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action))
			{
				// TRACK_CHANGED is not handled; for ERROR, a non-null message replaces the title.
				String errorMessage = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}
}
