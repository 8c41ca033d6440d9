/*
 * Shows a radio playlist in a RecyclerView, drives an AudioService bound in onStart, and keeps its
 * play/pause buttons, title and elapsed time in step with that service. The playlist is either
 * built at once from resource arrays or, when expandable, requested from
 * Radio252396_PlaylistManager through service intents, with the result arriving as a local
 * broadcast. PlaylistManagerReceiver installs that result, reconciles it with the service's list
 * and fills the adapter. AudioServiceReceiver mirrors playback changes, but only while the service
 * plays this playlist. Row context menus route by group id to track-info dialogs, a ringtone flow
 * behind two permission steps, sharing and cache downloads, with the pending fields holding a
 * request across those prompts.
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
 * The activity is its own click, item-click and context-menu listener, so the buttons, the
 * adapter's rows and the row menus all report back to this one instance.
 */
public class Radio252396 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;
	/**
	 * One static checker is shared by every instance; isParentReachable asks it with the key
	 * "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Set in onCreate. playTrack, the prev/next branches of onClick and the receivers call
	 * recyclerView.getAdapter without a null check, so they rely on onCreate having already run.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Read by saveScrollPosition and restoreScrollPosition to store and restore the first fully
	 * visible row.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * 0xFFFFFFFF is -1, the "not yet looked up" marker that onCreate replaces with
	 * AppInfo.getAccentColor.
	 */
	int appAccentColor = 0xFFFFFFFF;

	/**
	 * Built during construction, so its posts run on the activity's main thread; showTrackInfo and
	 * the dialog code route their dialog calls through it.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Obtained in onCreate and used by onStart and onStop to register and unregister the three
	 * receivers.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Filled when playerConnection connects and cleared in onDestroy; nearly every method checks
	 * it for null, because it stays null until the binding completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Set by cacheConnection; while it is null, the cache actions in onContextItemSelected fall
	 * back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Holds the context-menu group id (1 ringtone, 2 notification, 3 alarm) across the permission
	 * and write-settings prompts; -1 means no request is waiting.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Row index of the track waiting for those prompts; -1 means none. Both pending fields are
	 * reset after every outcome.
	 */
	private int pendingTrackPosition = -1;
	private boolean cacheBound;
	private Playlist playlist;
	private CacheSyncTask syncTask;

	/**
	 * Read from the launching intent only on a fresh create; whichever of setupAdapter or
	 * onServiceConnected first sees both a playlist and a service plays it and then resets it to
	 * -1.
	 */
	private int autoPlayTrack = -1;
	private PlayerType streamMode = PlayerType.STREAM;

	private TextView titleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView currentTimeView;
	/**
	 * True when the playlist comes from the manager service (load or expand) rather than being
	 * built directly; it also controls saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainedInstance;
	/**
	 * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
	 * start the spinner once refreshItem is available.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is stored in the bundle so a
	 * recreated screen keeps the same menu.
	 */
	private boolean refreshNeeded;
	private MenuItem refreshItem;

	/**
	 * A single Toast is reused, so a new message replaces the text of the one on screen instead of
	 * stacking a second toast.
	 */
	private Toast toast = null;
	private int toolbarIconColor = 0xDFFFFFFF;
	private int toolbarColor;
	private int toolbarTint = 0xDFFFFFFF;

	/**
	 * Set when playerConnection connects; cleared in onStop after unbinding or when the service
	 * disconnects.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is requested, so onStart does not bind a second time while a
	 * connection is still pending.
	 */
	private boolean serviceBinding = false;

	/**
	 * These flags gate both the context-menu entries and their handlers. The three sound flags
	 * start false, so those entries are not added; share starts true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	/**
	 * Flipped on every blink tick, so consecutive ticks alternate the time label between visible
	 * and invisible.
	 */
	private boolean blinkState = false;
	private TrackInfoLoader cacheTask;
	private int rotation = -1;
	/**
	 * The running info fetch; onDestroy and the progress dialog's cancel listener cancel it
	 * through this field.
	 */
	TrackInfoTask loadTask;
	private View trackInfoView;
	/**
	 * The track whose info is being fetched. It is saved under "GettingTrackInfo", and a restored
	 * value makes onCreate request the playlist with a maximum age of 0.
	 */
	AudioItem pendingTrack;
	private String statusText;
	boolean showingTrackInfo;
	/**
	 * The trackInfo fields are the text shown by dialog 2. showTrackInfo fills them and the bundle
	 * restores them, so the dialog survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * The URL of the last stream whose statistics query hit an I/O or parse error. It is volatile,
	 * so a write made on one thread is seen by reads on another.
	 */
	volatile String lastFailedUrl;
	/**
	 * While playback is paused, each tick toggles the time label so the elapsed time blinks. It is
	 * started on Paused and stopped on the other states and in onStop.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});
	/**
	 * Refreshes the seek bar and time label, then reschedules itself after 1000 ms only while the
	 * service reports isPlaying, so the loop ends by itself once playback stops.
	 */
	private Runnable progressTask = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getPosition();
				// getPosition gives -1 when there is no position. That value still goes to
				// setProgress, which ProgressBar clamps to its lower bound, and the label shows
				// "0:00".
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(Radio252396.this.progressTask, 1000L);
				}
				return;
			}
			// Without a seek bar, setCurrentTimeText runs first and looks up currentTimeView when
			// it is null, so the postDelayed below uses the view it found.
			int position = audioService.getPosition();
			if (position != -1) {
				setCurrentTimeText(TimeFormatter.format(position));
			} else {
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				currentTimeView.postDelayed(Radio252396.this.progressTask, 1000L);
			}
		}
	};
	/**
	 * Connection for the player service; it is bound in onStart and in playTrack, and unbound in
	 * onStop.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder service) {
			// The binder carries a reference to the service, and the result is null-checked below
			// before it is used.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Updates the title, time and buttons at once if the service is already playing this
			// playlist.
			syncPlaybackState();
			if (audioService != null) {
				// A paused playback found on reconnect resumes blinking, as if a Paused broadcast
				// had just arrived.
				if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTask != null) {
						blinkTask.start();
					}
				}
			}
			// Reconciles the two lists. A non-empty service list that is the same playlist
			// replaces ours, keeping the service's index and state. An empty or missing one is
			// given ours. Any other list stays with the service.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;

						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// A specific auto-play index takes priority over the plain auto-play flag, and
				// each is consumed once here.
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
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};
	/**
	 * Connection for the cache service; once connected, it loads the general cache file and then
	 * switches to this screen's own cache file, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.preload("audio_cache.dat");
			audioCacheService.switchTo("Radio252396_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Clears cacheTask together with the binding flag.
			cacheBound = false;
			cacheTask = null;
		}
	};

	/**
	 * A color of -1 means "use the toolbar theme's text color". If the theme attribute is missing,
	 * toolbarIconColor keeps its previous value, starting at 0xDFFFFFFF. An opaque white argument
	 * equals -1 and takes the theme path too.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				toolbarIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				color = toolbarIconColor;
			}
		} else {
			toolbarIconColor = color;
		}
		toolbarTint = toolbarIconColor;
		// toolbarTint starts as the icon color and is replaced by the theme's accent color when a
		// toolbar theme exists, with the icon color as that lookup's fallback.
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), toolbarIconColor);
		}
		ImageView playButton = ((ImageView) findViewById(R.id.play));
		if (playButton != null) {
			// SRC_IN keeps the icon's shape from its alpha channel and paints it entirely in the
			// chosen color. The same filter is used for pause and stop.
			playButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = ((ImageView) findViewById(R.id.pause));
		if (pauseButton != null) {
			pauseButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = ((TextView) findViewById(R.id.track_title));
		if (titleView != null) {
			titleView.setTextColor(toolbarIconColor);
		}
		TextView timeView = ((TextView) findViewById(R.id.time_current));
		if (timeView != null) {
			timeView.setTextColor(toolbarIconColor);
		}
		ImageView stopButton = ((ImageView) findViewById(R.id.stop));
		if (stopButton != null) {
			stopButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Lower-cases the literal and appends a suffix, giving "radio_event".
	 */
	private static String eventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Asks the manager service to rebuild the playlist from the four resource arrays and then save
	 * it to the JSON file. The answer arrives as PLAYLIST_EXPANDED or ERROR, and both end the
	 * spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252396.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio252396_PlaylistManager.class);
		// This builder gets only names and modes, with no fromResources call, so the resource
		// content reaches the manager through the array-id extras below.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio252396/radio_playlist_50";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		// Stored in the manager's static slot before startService, so it is already in place when
		// the service handles the intent.
		Radio252396_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252396_track_files);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252396_track_titles);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252396_track_descriptions);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252396_track_types);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252396_playlist.json");
		// Asks for a save after expanding; that is why the PLAYLIST_EXPANDED branch of the
		// receiver does not call savePlaylist itself.
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio252396_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Takes the mode from the current playlist first, then from the service, and otherwise uses
	 * SEQUENTIAL. On a fresh onCreate with no playlist and no bound service, for example, it
	 * yields SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Writes the mode to the activity's playlist, to the service's playlist and to the shared
	 * preferences, so all three agree. The menu items pass null text, which keeps them silent.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode newMode, String toastText) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = newMode;
		}
		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null)
				servicePlaylist.shuffleMode = newMode;
		}
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				// commit writes synchronously on the calling thread before returning.
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0))
			showToast(toastText);
	}

	/**
	 * Shuffle and repeat choices are kept in this one private preferences file, named after an
	 * audio activity class rather than this screen.
	 */
	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Devices with no TelephonyManager count as phones. PHONE_TYPE_NONE makes this false, which
	 * hides the ringtone entry and refuses the ringtone type in setRingtoneFromTrack.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm == null) {
			return true;
		}
		return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * True only when both objects exist and isSamePlaylist matches the service's current list,
	 * which is not an identity check. Most UI updates are gated on it, so playback of another
	 * screen's playlist leaves this screen untouched.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private static boolean isStorageMounted() {
		// "mounted" is the value of Environment.MEDIA_MOUNTED; any other storage state refuses a
		// ringtone.
		return "mounted".equals(Environment.getExternalStorageState());
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Asks the manager service to load the saved JSON file no older than maxAgeMillis. The answer
	 * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252396.PlaylistManager.action.LOAD", null, this,
				Radio252396_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252396_playlist.json");
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Reads "listIndex" from this activity's own preferences file, defaulting to row 0, and
	 * scrolls there without animation.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstVisible = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisible);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager == null) {
			return;
		}
		// RecyclerView.NO_POSITION (-1) arrives when no row is fully visible, for example on an
		// empty list, and is stored as 0 instead.
		int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisible == RecyclerView.NO_POSITION) {
			firstVisible = 0;
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisible);
				// Besides the scroll row, the player state name and the current index are stored
				// when a playlist exists.
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Checks in order: mounted storage, a playlist, a valid index with an item, not a live stream,
	 * and telephony for the ringtone type. The first failure shows a toast and stops; otherwise
	 * SetRingtoneService receives the item, the folder and the type.
	 */
	private void setRingtoneFromTrack(int position, int ringtoneType) {
		if (!isStorageMounted()) {
			// ringtoneTypeName throws for anything other than the three RingtoneManager types, so
			// even this failure path needs a valid ringtoneType.
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, new Object[] {
							ringtoneTypeName(ringtoneType) }),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream, new Object[] {
							ringtoneTypeName(ringtoneType) }),
					Toast.LENGTH_LONG).show();
			return;
		}
		if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * The pending fields are set first, because the rationale dialog callback and
	 * onRequestPermissionsResult read them later. With the permission already granted, the work
	 * runs at once and the fields are cleared.
	 */
	private void setRingtoneWithPermission(int requestCode, final int position) {
		this.pendingPermissionRequest = requestCode;
		this.pendingTrackPosition = position;

		int permissionCheck = ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE");
		// Without PERMISSION_GRANTED, either a rationale dialog or the system prompt is shown, and
		// the work continues in onRequestPermissionsResult.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE");
			if (shouldShowRationale) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK asks for the permission; every other button, and cancelling
								// the dialog, drops the pending request. The order of the switch
								// labels has no effect.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Reuses the stored code, so onRequestPermissionsResult
										// sees the same 1, 2 or 3 and sets the matching sound
										// type.
										ActivityCompat.requestPermissions(Radio252396.this,
												new String[] {
														"android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionRequest);
										break;
									default:
										pendingPermissionRequest = -1;
										pendingTrackPosition = -1;
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermissionRequest = -1;
										pendingTrackPosition = -1;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingTrackPosition = -1;
							}
						});
			} else {
				// Without a rationale to show, the system permission prompt is shown directly.
				ActivityCompat.requestPermissions(this,
						new String[] {
								"android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			}
			return;
		}
		// Converts group ids to RingtoneManager types: 1 becomes TYPE_RINGTONE (1), 2 becomes
		// TYPE_NOTIFICATION (2), and 3 becomes TYPE_ALARM (4). Any other code does nothing but
		// still clears the pending fields.
		switch (requestCode) {
			case 1:
				setRingtoneFromTrack(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFromTrack(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		this.pendingPermissionRequest = -1;
		this.pendingTrackPosition = -1;
	}

	/**
	 * Maps a RingtoneManager type to its display label for the error toasts. An unknown value such
	 * as 0 throws an exception with the message "Invalid type: 0".
	 */
	private String ringtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}

	/**
	 * Places the current playlist in the manager's static slot and then starts the SAVE action for
	 * the JSON file. The resulting PLAYLIST_SAVED broadcast gets no handling.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252396.PlaylistManager.action.SAVE", null, this,
				Radio252396_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252396_playlist.json");
		Radio252396_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter once and later only swaps in the new playlist, then restores the scroll
	 * row. If both a playlist and a service exist, any auto-play request is consumed.
	 */
	private void setupAdapter() {
		if (recyclerView == null)
			return;
		PlaylistAdapter adapter;
		if (recyclerView.getAdapter() == null) {
			// This activity is passed as the context and as both listeners, together with this
			// screen's row layout.
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252396);
			recyclerView.setAdapter(adapter);
		} else {
			adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if ((playlist == null) || (audioService == null))
			return;
		boolean isPlayingList;
		// A requested track plays only when the service is stopped, or paused on a different list.
		// If the service is paused on this same playlist, for example, nothing plays, but
		// autoPlayTrack is still reset to -1.
		if (autoPlayTrack >= 0) {
			isPlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
			if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isPlayingList))) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if (autoPlayPending) {
			isPlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
			if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isPlayingList)))
				playTrack(0);
		} else {
			// With no auto-play request there is nothing to clear, so this path returns early.
			return;
		}
		autoPlayPending = false;
	}

	/**
	 * Looks up the time label lazily, because onCreate never stores it; if the layout lacks that
	 * view, nothing is shown.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = ((TextView) findViewById(R.id.time_current));
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTrackTitle(String title) {
		// Stored even when the view is missing, so onSaveInstanceState can keep the text and
		// onCreate can put it back.
		this.statusText = title;
		if (this.titleView == null) {
			this.titleView = ((TextView) findViewById(R.id.track_title));
		}
		if (this.titleView != null) {
			this.titleView.setText(title);
		}
	}

	/**
	 * Writes the mode to the service through its setter, to the activity's playlist and to the
	 * "REPEAT_MODE" preference. A toast appears only for non-empty text.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0))
			showToast(toastText);
	}

	/**
	 * Clears the task and the pending track at once, so a later save no longer records a fetch.
	 * The dialog work is posted to mainHandler: it removes progress dialog 3, fills the trackInfo
	 * fields and opens dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo info) {
		this.loadTask = null;
		this.pendingTrack = null;
		if (this.mainHandler != null) {
			this.mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					String shoutcast;
					removeDialog(3);
					// StreamStats.empty() marks "no stream data", and it is compared by identity.
					// In that case only the item title is shown and the stream section stays
					// empty.
					if (!(info instanceof StreamStats) || (info == StreamStats.empty())) {
						trackInfoTitle = item.title;
						shoutcast = "";
					} else {
						StreamStats streamStats = (StreamStats) info;
						final String sep = System.getProperty("line.separator");
						// A non-empty song title follows the item title after a blank line. Item
						// "Jazz FM" with song "Blue", for example, reads "Jazz FM", an empty line,
						// then "Blue".
						if (streamStats.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + sep + sep + streamStats.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Builds five lines joined by the system line separator: online or offline
						// (status not 0 means online), current and unique listeners, peak, maximum
						// and bitrate.
						shoutcast = getString(streamStats.status != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline) + sep + getString(R.string.metadata_current_listeners,
								new Object[] { Integer.valueOf(streamStats.currentListeners), Integer.valueOf(streamStats.uniqueListeners) }) + sep + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(streamStats.peakListeners) }) + sep + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(streamStats.maxListeners) }) + sep + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(streamStats.bitrate) });
					}
					trackInfoShoutcast = shoutcast;
					// info may be null, which makes the instanceof test above false, so each field
					// falls back to an empty string.
					trackInfoArtist = info != null ? info.artist : "";
					trackInfoAlbum = info != null ? info.album : "";
					trackInfoYear = info != null ? info.year : "";
					trackInfoDescription = item.description;
					// Resets the scroll so a new dialog opens at the top; a saved offset matters
					// only after recreation.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showingTrackInfo is set before showDialog, because onPrepareDialog fills the
					// views only when it is true.
					showDialog(2);
					isDifferentFromLast(item.uri);
				}
			});
		}
	}

	/**
	 * False for a null URI or for the URL that failed last, so onPrepareDialog skips the network
	 * query for such a stream.
	 */
	private boolean isDifferentFromLast(String uri) {
		return (uri != null) && !uri.equals(this.lastFailedUrl);
	}

	/**
	 * Needs a bound cache service and a non-empty file name, and then checks that the file exists
	 * at the service's cache path.
	 */
	private boolean cacheFileExists(String fileName) {
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	// Takes over the service's current track and state when the service already holds this playlist.
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist prevList = audioService.getPlaylist();
			if (prevList != null) {
				Playlist.prepare();
				// When the service already holds the activity's current list, only the player
				// state is copied. A different list that is not the same playlist is left with the
				// service, and this method returns without handing anything over.
				if (!prevList.equals(playlist)) {
					if (!prevList.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is kept when its item matches the service's current
					// item. Otherwise the current item is searched in the new list, first as an
					// item and then by URI. A track at index 4 in the old copy might be found at 7
					// in a reordered copy, for example.
					int index = prevList.getCurrentIndex();
					if ((index == -1) ||
							(!AudioItem.areSame(prevList.getItem(index), audioService.getCurrentItem()))) {
						AudioItem track = audioService.getCurrentItem();
						if (track != null) {
							index = newPlaylist.indexOf(track);
							if (index == -1) {
								index = newPlaylist.indexOfUri(track.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the player state, so the new list's rows show what is actually playing.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached when the service had no list or held this playlist; the new copy replaces
			// the service's list.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which value. The cancel
	 * listener covers dismissal by the back key or a touch outside.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
							 DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Does nothing unless the service is playing this playlist.
	 */
	private void syncPlaybackState() {
		if ((audioService == null) || (!isPlayingThisPlaylist())) {
			return;
		}
		if (audioService.hasCurrentTrack()) {
			// titleView is nulled in onStop and playTrack, so the title is refreshed from the
			// service only after those, not on every sync.
			if (titleView == null) {
				Radio252396.this.setTrackTitle(audioService.getNowPlayingText());
			}
			int position = audioService.getPosition();
			if (position != -1) {
				setCurrentTimeText(TimeFormatter.format(position));
			} else {
				setCurrentTimeText("0:00");
			}
			if ((audioService.isPlaying()) && (currentTimeView != null)) {
				// Removing before posting keeps repeated syncs from stacking several progress
				// loops, each of which would keep rescheduling itself.
				currentTimeView.removeCallbacks(progressTask);
				currentTimeView.postDelayed(progressTask, 1000L);
			}
		} else {
			setCurrentTimeText("0:00");
		}
		updateControls(audioService.isPlaying());
	}

	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			if (this.toast == null)
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	/**
	 * Expanding the refresh item's action view shows its progress view. Before the menu exists,
	 * the request is remembered in progressPending instead.
	 */
	private void startRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		// progressPending is cleared even without a menu, so a later onCreateOptionsMenu will not
		// restart the spinner.
		progressPending = false;
	}

	private void updateControls(boolean isPlaying) {
		// Counts as playing only when the service plays this playlist. If another screen's list is
		// playing, for example, the play button stays visible and pause stays hidden.
		if ((isPlaying) && (isPlayingThisPlaylist())) {
			isPlaying = true;
		} else {
			isPlaying = false;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (!isPlaying) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int viewId = v.getId();
		Intent intent;
		if (viewId == R.id.play) {
			// Hands this playlist to the service, then sends the play action with the current
			// index, or 0 when there is no playlist. The action string comes from the service
			// instance.
			if (this.audioService != null) {
				audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 3;
				intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX",
						this.playlist != null ? this.playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
				startService(intent);

				eventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (this.audioService != null) {
				intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (this.audioService != null) {
				intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			// When the service plays this list, the service moves to the previous track. Otherwise
			// only the local cursor moves and the rows are redrawn, with no playback.
			if (isPlayingThisPlaylist()) {
				intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
				startService(intent);
			} else if (this.playlist != null) {
				this.playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
				startService(intent);
			} else if (this.playlist != null) {
				this.playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL counts as shuffle on, so the toggle switches it to
			// SEQUENTIAL.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. A missing playlist or
			// null mode counts as OFF, so the next mode is ONE_TRACK.
			Playlist.RepeatMode repeat = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeat) {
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
			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row index and the group id the action; these are the values
		// onCreateItemContextMenu put in. An id of -1 is left to the base class.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		Intent intent;
		switch (groupId) {
			default:
				return super.onContextItemSelected(item);
			// Stores the track and opens progress dialog 3; onPrepareDialog for that id starts the
			// actual fetch.
			case 6:
				if (this.playlist == null) {
					break;
				}
				AudioItem audioItem = this.playlist.getItem(trackIndex);
				if (audioItem == null) {
					break;
				}
				this.pendingTrack = audioItem;
				showDialog(3);
				break;
			case 14:
			case 15:
				playTrack(trackIndex);
				eventName();
				getActivityTitleForAnalytics();
				break;
			// Groups 1 to 3 are the sound types. Writing system settings must be allowed first;
			// after that comes the storage permission flow, and the group id serves as the request
			// code.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(groupId, trackIndex);
					} else {
						requestWriteSettings(groupId, trackIndex);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(groupId, trackIndex);
					} else {
						requestWriteSettings(groupId, trackIndex);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(groupId, trackIndex);
					} else {
						requestWriteSettings(groupId, trackIndex);
					}
				}
				break;
			// Shares the row's now-playing text as plain text through ACTION_SEND, after checking
			// for a playlist and an item.
			case 4:
				if (!shareAllowed) {
					break;
				}
				Intent shareIntent = null;
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null) {
						String nowPlaying = buildNowPlayingText(audioItem);
						if (nowPlaying.length() == 0) {
							nowPlaying = getString(R.string.listening_to, new Object[] {
									AppInfo.getAppName(this, this.appAccentColor) });
						}
						shareIntent = new Intent("android.intent.action.SEND");
						shareIntent.setType("text/plain");
						shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
				break;
			// Queues a download that starts playback when it finishes. The play request is wrapped
			// in a PendingIntent that carries the index, the playlist id, the manager prefix, the
			// title and a second PendingIntent for reloading the playlist file.
			case 11:
				if (this.playlist == null) {
					break;
				}
				audioItem = this.playlist.getItem(trackIndex);
				if (audioItem == null) {
					break;
				}
				// Tracks that cannot be downloaded, and live streams, are left alone.
				if ((!audioItem.isDownloadable()) || (audioItem.type.isLiveStream())) {
					break;
				}
				// Each PendingIntent gets its own request code from RequestCodes.next(). With
				// flags 0, a matching earlier PendingIntent would be returned along with its old
				// extras, because extras are not part of the match.
				int requestIndex = RequestCodes.next();
				Playlist cachedList = null;
				cachedList = this.playlist;
				String text = audioItem.title;
				Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this,
						AudioService.class);
				playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
				if (cachedList != null) {
					playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", cachedList.id);
				}
				playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX",
						Radio252396_PlaylistManager.getActionPrefix());
				if ((text != null) && (!text.isEmpty())) {
					playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", text);
				}
				Intent loadIntent = Radio252396_PlaylistManager.createLoadIntent(this,
						"Radio252396_playlist.json");
				playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
						this,
						RequestCodes.next(), loadIntent, 0));
				PendingIntent playPendingIntent = PendingIntent.getService(this, requestIndex, playIntent, 0);
				if (playPendingIntent != null) {
					// A bound cache service starts the download directly; otherwise an intent
					// starts AudioCacheService with AUTOPLAY true and the play PendingIntent.
					if (this.audioCacheService != null) {
						this.audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
					} else {
						Intent cacheIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
						cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", playPendingIntent);
						startService(cacheIntent);
					}
					eventName();
					getActivityTitleForAnalytics();
				} else {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
				}
				break;
			case 16:
				// Pauses only when this row is the current track of the playlist the service is
				// playing; any other row does nothing.
				if (this.audioService != null) {
					boolean isThisTrackPlaying = false;
					if (this.playlist != null) {
						isThisTrackPlaying = (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
								&& (this.playlist.isCurrentIndex(trackIndex));
					}
					if (isThisTrackPlaying) {
						this.audioService.playerType = 3;
						this.audioService.setAutoPlay(false);
						intent = new Intent(this.audioService.getPauseAction(), null, this,
								this.audioService.getClass());
						startService(intent);
					}
				}
				break;
			// Like group 11 but with no playback afterwards: the track is only downloaded, with
			// AUTOPLAY false on the intent path.
			case 12:
				if (this.playlist == null) {
					break;
				}
				audioItem = this.playlist.getItem(trackIndex);
				if (audioItem == null) {
					break;
				}
				if ((!audioItem.isDownloadable()) || (audioItem.type.isLiveStream())) {
					break;
				}
				if (this.audioCacheService != null) {
					this.audioCacheService.download(audioItem.uri);
				} else {
					Intent cacheIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
					cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
					startService(cacheIntent);
				}
				break;
			case 13:
				// Cancelling needs a bound cache service; unlike download and delete, there is no
				// intent fallback.
				if ((this.playlist == null) || (this.audioCacheService == null)) {
					break;
				}
				audioItem = this.playlist.getItem(trackIndex);
				if (audioItem != null) {
					this.audioCacheService.cancelDownload(audioItem.uri);
				}
				break;
			case 18:
				// If this row is playing, playback stops first; then the cached size of its URI is
				// set to 0. The rows are redrawn only when one of those steps ran.
				if ((this.audioService != null) && (this.playlist != null)) {
					boolean isThisTrackPlaying = (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
							&& (this.playlist.isCurrentIndex(trackIndex));
					boolean changed = false;
					if (isThisTrackPlaying) {
						this.audioService.playerType = 3;
						this.audioService.setAutoPlay(false);
						this.audioService.stopPlayback();
						if (this.audioCacheService != null) {
							this.audioCacheService.setSize(this.playlist.getUri(trackIndex),
									0);
						}
						changed = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setSize(this.playlist.getUri(trackIndex),
								0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 17:
				// Sends the stop action only for the row that is currently playing from this
				// playlist.
				if (this.audioService != null) {
					boolean isThisTrackPlaying = false;
					if (this.playlist != null) {
						isThisTrackPlaying = (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
								&& (this.playlist.isCurrentIndex(trackIndex));
					}
					if (isThisTrackPlaying) {
						this.audioService.playerType = 3;
						this.audioService.setAutoPlay(false);
						intent = new Intent(this.audioService.getStopAction(), null, this,
								this.audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 19:
				if (this.playlist == null) {
					break;
				}
				audioItem = this.playlist.getItem(trackIndex);
				if (audioItem == null) {
					break;
				}
				if (this.audioCacheService != null) {
					this.audioCacheService.delete(audioItem.uri);
				} else {
					Intent cacheIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
					startService(cacheIntent);
				}
		}
		// Every listed group returns true, including cases that did nothing, so the base class
		// never sees them.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio252396_activity_title);

		// The controls stub is inflated before the button lookups, because play, pause and stop
		// exist only in the inflated layout.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated controls keep the id set in their own layout.
			stub.setInflatedId(View.NO_ID);
			// If inflation returns null, the stub is hidden instead.
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		if (this.stopButton == null) {
			this.stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}
		// The layout must contain R.id.recycler, since the next line uses the view without a
		// check.
		this.recyclerView = ((RecyclerView) findViewById(R.id.recycler));
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		// The accent color is fetched only while the field still holds its -1 marker.
		if (this.appAccentColor == -1) {
			this.appAccentColor = AppInfo.getAccentColor(this);
		}
		boolean restoringTrackInfo = false;
		// Restores the dialog fields, the title, the spinner and refresh flags and the expandable
		// flag saved by onSaveInstanceState.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			this.pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrack != null) {
				restoringTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
				setTrackTitle(this.statusText);
			this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so a rotation does not play the track
		// again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is not already loading, an expandable playlist is requested from the
		// saved file. Otherwise the playlist is built from the resource arrays and the adapter is
		// filled at once.
		if (!Radio252396_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Radio252396_track_types,
					R.array.Radio252396_track_files);
			if (this.playlistExpandable) {
				this.refreshNeeded = true;
				// The maximum age is 0 when a track-info dialog is showing or being restored, and
				// 86400000 ms (one day) otherwise.
				loadPlaylist(this.showingTrackInfo || restoringTrackInfo ? 0L : 86400000L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Radio252396/radio_playlist_50";
				builder = builder.fromResources(this, R.array.Radio252396_track_files,
						R.array.Radio252396_track_titles, R.array.Radio252396_track_descriptions, R.array.Radio252396_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				this.playlist = builder.build();
				setupAdapter();
			}
		} else {
			// The manager is already busy, so no second load is started. The flags are recomputed
			// only on a fresh create, and the result arrives through the receiver registered in
			// onStart.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio252396_track_types,
						R.array.Radio252396_track_files);
				this.refreshNeeded = this.playlistExpandable;
			}
			if (Radio252396_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.rotation = display.getRotation();
		}
		// Applies the theme colors now; onToolbarSwatchReady applies the swatch colors later.
		applyThemeColor(-1);
	}

	@Override
	public void onDestroy() {
		// Cancels with interruption allowed and drops the service reference. Unbinding is done in
		// onStop, not here.
		if (this.loadTask != null) {
			this.loadTask.cancel(true);
			this.loadTask = null;
		}
		this.pendingTrack = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields. Dialog 3 starts the fetch for pendingTrack, or
	 * closes itself when there is no track.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Runs only while the dialog should be showing and its view has been inflated by
			// onCreateDialog.
			if (showingTrackInfo && trackInfoView != null) {
				TextView v = ((TextView) trackInfoView.findViewById(R.id.title_text));
				if (v != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						v.setText(trackInfoTitle);
					} else {
						v.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// The artist, album, year, stream and description sections follow one pattern: an
				// empty or null text hides the heading, the divider and the text with GONE.
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out; scrolling straight away could be clamped to the old content
							// height.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Captured as final so the callbacks below keep this track even after pendingTrack
			// changes.
			final AudioItem track = pendingTrack;
			if (track != null) {
				if (track.type.isLiveStream()) {
					if (isDifferentFromLast(track.uri)) {
						pendingTrack = track;
						StreamInfoTask2.DownloadListener2 streamLoader = new StreamInfoTask2.DownloadListener2() {
							@Override
							public final void onStreamStats(StreamStats info) {
								showTrackInfo(track, info);
							}

							@Override
							public final void onError(String uri, int code) {
								// Remembers the failed URL (ERROR_IO and ERROR_PARSE) so the next
								// request for it skips the network query.
								if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE) {
									lastFailedUrl = track.uri;
								}
								showTrackInfo(track, StreamStats.empty());
							}
						};
						StreamInfoTask2 shoutcastTask = new StreamInfoTask2(streamLoader);
						// Kept in loadTask, so the progress dialog's cancel listener and onDestroy
						// can cancel it.
						loadTask = shoutcastTask;
						shoutcastTask.execute(new String[] { track.uri });
						return;
					}
					// This stream failed last time, so the query is skipped and the dialog shows
					// the item's own details with empty statistics.
					showTrackInfo(track, StreamStats.empty());
					return;
				}
				pendingTrack = track;
				TrackInfoListener loader = new TrackInfoListener() {
					@Override
					public final void onTrackInfo(TrackInfo info) {
						showTrackInfo(track, info);
					}
				};
				if (track.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(loader);
					loadTask = assetTask;
					try {
						String url = track.uri;
						String folder = Radio252396.this.playlist != null ? Radio252396.this.playlist.folder : null;
						// The asset path is folder and URI joined by "/"; folder "radio" with URI
						// "a.mp3" gives "radio/a.mp3", and a null or empty folder leaves the URI
						// as it is.
						String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + url : url;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						loadTask = null;
						pendingTrack = null;
						if (mainHandler != null) {
							mainHandler.post(new Runnable() {
								@Override
								public final void run() {
									showTrackInfo(track, StreamStats.empty());
								}
							});
						}
						return;
					}
				}
				StreamInfoTask streamTask = new StreamInfoTask(loader);
				loadTask = streamTask;
				streamTask.execute(new String[] { track.uri });
				return;
			}
			// Posted because this runs inside the showDialog call that is putting dialog 3 on
			// screen.
			if (mainHandler != null) {
				mainHandler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				// Keeps the inflated view in trackInfoView for onPrepareDialog and
				// onSaveInstanceState.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// OK and cancel both clear the flag, so a recreated activity does
								// not show the dialog again.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancels only when a fetch is still running; removeDialog then drops the
						// cached dialog.
						if (loadTask != null) {
							loadTask.cancel(true);
							loadTask = null;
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent;
		Playlist.ShuffleMode shuffle;
		Playlist.RepeatMode repeat;
		switch (item.getItemId()) {
		case R.id.refresh: {
			// Refresh saves the scroll row before expanding, so the rebuilt list can return to it.
			saveScrollPosition();
			expandPlaylist();

			eventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		case R.id.goto_current_track:
			// Always answers with the "no current track" toast, whatever is playing.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.stop: {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}
		case R.id.share: {
			String nowPlaying = "";
			// Uses the service's now-playing text unless it is empty or the "no track"
			// placeholder, and adds the URI for a remote item. Without a current track in the
			// service, the playlist's current item is used instead.
			if ((audioService != null) && (audioService.hasCurrentTrack())) {
				String text = audioService.getNowPlayingText();
				if ((text != null) && (text.length() > 0) && (!text.equals(getString(R.string.no_track)))) {
					nowPlaying = getString(R.string.listening_to, new Object[] { text });
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.isRemote()) {
						if (nowPlaying.length() > 0) {
							nowPlaying = nowPlaying + " ";
						}
						nowPlaying = nowPlaying + currentItem.uri;
					}
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
			}
			// With nothing else to share, the message names the app.
			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, appAccentColor) });
			}
			intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", nowPlaying);

			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_on: {
			shuffle = Playlist.ShuffleMode.SHUFFLE;
			setPlaylistMode(shuffle, null);
			break;
		}
		case R.id.shuffle_mode_off: {
			shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			setPlaylistMode(shuffle, null);
			break;
		}
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				repeat = Playlist.RepeatMode.OFF;
				setRepeatMode(repeat, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				repeat = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeat, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				repeat = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeat, null);
				handled = true;
			}
			break;
		}
		}
		// Falls through to the base class only for items not handled above.
		if ((handled) || (super.onOptionsItemSelected(item)))
			return true;
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the scroll row on every pause, so returning to the screen restores it.
		saveScrollPosition();
		this.retainedInstance = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 come from setRingtoneWithPermission, and the track is taken from
	 * pendingTrackPosition.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1: {
			// grantResults is empty when the prompt was interrupted, so that case counts as a
			// denial.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtoneFromTrack(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			break;
		}
		case 2: {
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtoneFromTrack(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			break;
		}
		case 3: {
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtoneFromTrack(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending fields are cleared after every result, including codes passed on to the base
		// class.
		pendingPermissionRequest = -1;
		pendingTrackPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists react. An EXPANDED status expands again, a SAVED status
		// reloads with a one-day maximum age, and any other status does nothing.
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio252396_PlaylistManager.readStatus(this);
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
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set during a configuration-change retention; onPause resets it.
		this.retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The track whose info is still being fetched is saved, so onCreate knows to restore it.
		if (this.pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrack);
		}
		// These keys must match the ones onCreate reads back, character for character.
		outState.putString("LastBad7Html", this.lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the last stored value is not written.
		if (this.showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					this.trackInfoScrollY = view.getScrollY();
					outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
		outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type is read from the preferences on every start.
		this.streamMode = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound) {
			if (!this.serviceBinding) {
				this.serviceBinding = true;
				// BIND_AUTO_CREATE creates the service if it is not running. The START intent
				// carries player type 3.
				Intent intent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
				bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and nulls the field again.
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}
		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252396.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev542436.app514676.Radio252396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev542436.app514676.Radio252396.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev542436.app514676.Radio252396.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev542436.app514676.Radio252396.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}
		// Catches up with playback changes whose broadcasts were missed while the receivers were
		// unregistered.
		syncPlaybackState();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving.
		if ((this.playlistExpandable) && (!Radio252396_PlaylistManager.isSaving(this))) {
			savePlaylist();
		}
		if (this.syncTask != null) {
			this.syncTask.cancel(true);
			this.syncTask = null;
		}
		if (blinkTask != null) {
			blinkTask.stop();
		}
		// Unbinds and clears both binding flags, so the next onStart binds again.
		if (this.serviceBound) {
			unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// Stops the progress loop from running while the screen is not visible.
		if (this.currentTimeView != null) {
			this.currentTimeView.removeCallbacks(this.progressTask);
		}
		// Nulling these views makes the next sync look them up again; syncPlaybackState refreshes
		// the title only when titleView is null.
		this.titleView = null;
		this.seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int swatchBodyTextColor) {
		// A vibrant color of -1 means none, and the controls keep their background. The body text
		// color is forwarded as it is, so a -1 there falls back to the theme.
		if (vibrantColor != -1) {
			this.toolbarColor = vibrantColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColor(swatchBodyTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);

		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses the row index as its item id and the action as its group id, which
	 * onContextItemSelected decodes. The track-info entry needs a real item, and the ringtone
	 * entry also needs telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (this.playlist != null) {
			if (this.playlist.isValidIndex(index)) {
				AudioItem item = this.playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (this.ringtoneAllowed) {
					if (hasTelephony()) {
						menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (this.notificationAllowed) {
					menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (this.alarmAllowed) {
					menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (this.shareAllowed) {
					menu.add(4, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is forced into the action bar with its icon; without shareMenuVisible it
		// is removed.
		if (this.shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// refreshItem exists only when a refresh is needed, and a spinner requested earlier starts
		// now that the item exists.
		if (this.refreshNeeded) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.progressPending) {
				startRefreshSpinner();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void playTrack(int index) {
		if (playlist != null) {
			// The index is set on the playlist first; the item is read from the adapter, which
			// must show the same playlist. Without an item or a service, only the index moves.
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if ((item == null) || (audioService == null)) {
			return;
		}
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", index);
		startService(intent);

		// Nulling titleView lets the following sync copy the service's title.
		titleView = null;
		if (!this.serviceBound) {
			this.serviceBinding = true;
			// If not bound yet, the same play intent is used to bind, and onServiceConnected then
			// syncs the UI.
			bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		} else {
			syncPlaybackState();
		}
	}

	/**
	 * Builds the title with artist, album and year in brackets, appends the URI for a remote item,
	 * and wraps the result in the "listening to" string. Title "Song" with artist "A" and year
	 * "1999", for example, gives "Song (A, 1999)".
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying = title + " (";
					if (hasArtist) {
						nowPlaying = nowPlaying + artist;
						if (hasAlbum) {
							nowPlaying = nowPlaying + ", " + album;
						}
						if (hasYear) {
							nowPlaying = nowPlaying + ", " + year;
						}
					} else if (hasAlbum) {
						nowPlaying = nowPlaying + album;
						if (hasYear) {
							nowPlaying = nowPlaying + ", " + year;
						}
					} else if (hasYear) {
						nowPlaying = nowPlaying + year;
					}
					nowPlaying = nowPlaying + ")";
					title = nowPlaying;
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + item.uri;
				}
				nowPlaying = title;
			} else {
				// Without a title, the URI alone is used; a null item wraps an empty string.
				String url = item.uri;
				if ((url != null) && (url.length() > 0)) {
					nowPlaying = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, new Object[] { nowPlaying });
	}

	/**
	 * Stores the pending request, then asks for confirmation. OK opens the system screen for this
	 * package with request code 50, and onActivityResult continues from there.
	 */
	private void requestWriteSettings(int requestCode, int position) {
		this.pendingPermissionRequest = requestCode;
		this.pendingTrackPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
								startActivityForResult(intent, 50);
								break;
							}
							default:
								pendingPermissionRequest = -1;
								pendingTrackPosition = -1;
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingTrackPosition = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackPosition = -1;
					}
				});
	}

	/**
	 * Before API 23 this permission is granted at install time, so the check simply returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50: {
			// When settings may now be written and a request is still pending, the flow continues
			// with the storage permission. A refusal clears the request.
			if (canWriteSettings()) {
				if ((pendingPermissionRequest == -1) || (pendingTrackPosition == -1))
					break;
				setRingtoneWithPermission(pendingPermissionRequest, pendingTrackPosition);
			} else {
				pendingPermissionRequest = -1;
				pendingTrackPosition = -1;
			}
			break;
		}
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Cache broadcasts need no handling on this screen.
		}
	}

	/**
	 * Every broadcast is dropped while the service plays a different playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
				intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name, so the service must always
				// send a valid PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				// Preparing shows pause, stops blinking and resets the progress to 0:00.
				case Preparing:
					if (audioService != null) {
						Radio252396.this.setTrackTitle(audioService.getNowPlayingText());
					}
					updateControls(true);
					if ((blinkTask != null) &&
							(currentTimeView != null)) {
						blinkTask.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Playing:
					// syncPlaybackState restarts the one-second progress loop for the new
					// playback.
					syncPlaybackState();
					updateControls(true);
					if ((blinkTask != null) &&
							(currentTimeView != null)) {
						blinkTask.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					updateControls(false);
					if (blinkTask != null) {
						blinkTask.start();
					}
					break;
				// The seek bar is looked up lazily and reset, and the title is blanked unless it
				// already shows the "no track" placeholder.
				case Stopped:
					if (seekBar == null) {
						seekBar = ((SeekBar) findViewById(R.id.seekbar));
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updateControls(false);
					if ((blinkTask != null) &&
							(currentTimeView != null)) {
						blinkTask.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if ((statusText == null) ||
							(statusText.equals(Radio252396.this.getString(R.string.no_track)))) {
						break;
					}
					Radio252396.this.setTrackTitle("");
					break;
				default:
					break;
				}

				// Redraws every row so the per-track state shows the change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the "no track" placeholder. Text arriving while the service
				// is stopped and a real title is shown is blanked instead.
				if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
					nowPlaying = getString(R.string.no_track);
				} else if ((
						(audioService != null)
								&& (audioService.getState() == AudioService.PlaybackState.Stopped)) &&
						((Radio252396.this.statusText != null) &&
								(!Radio252396.this.statusText.equals(Radio252396.this.getString(R.string.no_track))))) {
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			} else if (!"com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)) {
				if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
					if (message != null)
						setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Receives the manager's load, expand and error results and installs a finished playlist as
	 * this screen's list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev542436.app514676.Radio252396.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares against the old list;
				// it is also true when the service holds no list at all.
				boolean isPlaying = (audioService != null)
						&& ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loaded = Radio252396_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					// Repeat keeps the current list's mode and shuffle is taken from
					// getPlaylistMode, overriding what the file held.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Reconciles with the service, fills the adapter and saves the file again with
					// the modes carried over.
					syncWithServicePlaylist(playlist);
					setupAdapter();
					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlaybackState();

					if (audioService != null) {
						if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTask != null) {
								blinkTask.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev542436.app514676.Radio252396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is built again through the manager.
				expandPlaylist();
			} else if ("com.mivorio.dev542436.app514676.Radio252396.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = (audioService != null)
						&& ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loaded = Radio252396_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					setupAdapter();
					// Same as loading but without a save, since the expand request already asked
					// for one. The spinner stops even when no playlist came back.
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshSpinner();
			} else if (!"com.mivorio.dev542436.app514676.Radio252396.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev542436.app514676.Radio252396.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an ERROR_EXPANDING status needs action; valueOf throws for any name that is
				// not a PlaylistStatus.
				String statusName = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's success and error broadcasts; both return
	 * without acting.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action)) {
				return;
			}
			if ("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action)) {
				return;
			}
		}
	}

	/**
	 * Reconciles each playlist entry with the cache service in the background and returns whether
	 * anything changed. It reads everything through the activity field, which must be assigned
	 * before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio252396 activity;

		@Override
		protected final Object doInBackground(Object[] arg) {
			Playlist currentPlaylist = this.activity.playlist;
			boolean hasChanged = false;
			if ((currentPlaylist != null) && (this.activity.audioCacheService != null)) {
				boolean wantsCache = CacheSettings.isCacheEnabled();
				boolean wantsAutoCache = CacheSettings.isAutoDownloadEnabled();
				if (this.activity.audioService != null) {
					boolean isPlayingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					// An empty item stands in when the service plays another list, so isSameAs
					// never receives null.
					AudioItem playingItem = isPlayingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = this.activity.playlist.size();
					// isCancelled is checked on every pass, so a cancel(true) from onStop ends the
					// loop early.
					for (int index = 0; (index < trackCount) && (!isCancelled()); index++) {
						AudioItem audioItem = this.activity.playlist.getItem(index);
						if (audioItem == null) {
							continue;
						}
						String cacheUrl = audioItem.uri;
						boolean isPlayingItem = audioItem.isSameAs(playingItem);
						if (this.activity.audioCacheService.hasEntry(cacheUrl)) {
							CacheItem cacheItem = this.activity.audioCacheService.getItem(cacheUrl);
							// The cached flag is cleared when caching is off or the file is gone.
							// A DOWNLOADED entry becomes cached when its file exists, and
							// otherwise goes back to NONE.
							if (cacheItem.cached) {
								if (!(wantsCache && this.activity.cacheFileExists(cacheItem.fileName))) {
									this.activity.audioCacheService.setFlag(cacheUrl, false);
									hasChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (wantsCache && this.activity.cacheFileExists(cacheItem.fileName)) {
									this.activity.audioCacheService.setFlag(cacheUrl, true);
								} else {
									this.activity.audioCacheService.setState(cacheUrl, CacheItem.CacheState.NONE);
								}
								hasChanged = true;
							}
							// This state was read from the item fetched before the updates above,
							// so it reflects the state before this pass changed anything.
							CacheItem.CacheState cacheState = cacheItem.state;
							if ((wantsAutoCache) && (cacheState == CacheItem.CacheState.QUEUED)) {
								if ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
									this.activity.audioCacheService.download(audioItem.uri);
							} else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
									&& ((!isPlayingThisPlaylist) || (!isPlayingItem))) {
								this.activity.audioCacheService.setState(cacheUrl, CacheItem.CacheState.STOPPED);
								hasChanged = true;
							}
						}
						// The playing item gets STREAMING, PLAYING or PAUSED from the service; a
						// stopped service leaves it unchanged.
						if ((isPlayingThisPlaylist) && (isPlayingItem)) {
							CacheItem.CacheState playState;
							if (this.activity.audioService.isPlaying()) {
								if (this.activity.audioService.isStreaming()) {
									playState = CacheItem.CacheState.STREAMING;
								} else {
									playState = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!this.activity.audioService.isPaused()) {
									continue;
								}
								playState = CacheItem.CacheState.PAUSED;
							}
							this.activity.audioCacheService.setState(cacheUrl, playState);
							hasChanged = true;
						}
					}
				} else {
					// Without a service, only the cached flags and DOWNLOADED entries are
					// reconciled.
					int trackCount = this.activity.playlist.size();
					for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String cacheUrl = audioItem.uri;
						if (this.activity.audioCacheService.hasEntry(cacheUrl)) {
							CacheItem cacheItem = this.activity.audioCacheService.getItem(cacheUrl);
							if (cacheItem.cached) {
								if (wantsCache && this.activity.cacheFileExists(cacheItem.fileName)) {
									continue;
								}
								this.activity.audioCacheService.setFlag(cacheUrl, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (wantsCache && this.activity.cacheFileExists(cacheItem.fileName)) {
									this.activity.audioCacheService.setFlag(cacheUrl, true);
								} else {
									this.activity.audioCacheService.setState(cacheUrl, CacheItem.CacheState.NONE);
								}
							}
							hasChanged = true;
						}
					}
				}
			} else if (this.activity.playlist != null) {
				AudioCacheService localAudioCacheService = this.activity.audioCacheService;
			}
			return hasChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The result is the Boolean from doInBackground; a cancelled task or an unchanged
			// cache does not redraw the rows.
			if ((!isCancelled()) && (((Boolean) result).booleanValue()) && (this.activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
