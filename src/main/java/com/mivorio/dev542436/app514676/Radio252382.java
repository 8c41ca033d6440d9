/*
 * Shows a station list in a RecyclerView and drives playback through a bound AudioService, using
 * both direct method calls and started-service intents. The playlist is built directly from
 * resource arrays, or, when it is expandable, it comes from a separate playlist-manager service
 * that loads, expands and saves it and answers through local broadcasts. PlaylistManagerReceiver
 * takes those answers, swaps in the new list and hands it to the audio service.
 * AudioServiceReceiver turns playback broadcasts into updates of the buttons, seek bar, elapsed
 * time and title, while progressRunnable and blinkTimer keep the time ticking or blinking.
 * Context-menu actions set ringtones after a write-settings and storage permission chain, share
 * text, fetch track info through a progress dialog into an info dialog, and manage cached
 * downloads. The service binding and all three receivers are set up in onStart and torn down in
 * onStop.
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
import java.util.concurrent.TimeUnit;

/**
 * Radio screen: lists the stations and controls playback through the audio service.
 */
public class Radio252382 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean DEBUG = true;
	/**
	 * Static, so one checker serves every instance of this screen; isParentReachable is the only
	 * place that asks it anything.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Filled from the palette swatch in onToolbarSwatchReady and painted as the background of the
	 * playback controls.
	 */
	private int toolbarColor;
	/**
	 * -1 means not computed yet; onCreate fills it from AppInfo, and the share fallback text
	 * passes it when building the app name.
	 */
	int defaultAccentColor = -1;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing so it can be
	 * saved and restored; receivers compare it with the "no track" string before clearing the
	 * title.
	 */
	private String statusText;
	/**
	 * Set when the binding connects and cleared in onDestroy; every method that touches it checks
	 * for null first, because clicks and broadcasts can arrive before the connection exists.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * When this is null, the download and delete actions fall back to starting AudioCacheService
	 * with an explicit intent instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Background cache reconciliation; onStop cancels and clears it so it cannot post results to a
	 * stopped screen.
	 */
	private CacheSyncTask cacheTask;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;

	// Track info dialog.
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog; captured in onSaveInstanceState, reapplied after
	 * layout in onPrepareDialog, and reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * The title, album, artist, year, stream-stats and description fields below hold what the info
	 * dialog displays; showTrackInfo fills them and they survive recreation through the saved
	 * instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; it must be set before showDialog(3) because
	 * onPrepareDialog reads it to start the fetch, and it is cleared when the fetch ends or is
	 * cancelled. It is saved as a parcelable so a fetch in progress is started again after
	 * recreation.
	 */
	AudioItem pendingTrack;
	/**
	 * Running info fetch; the progress dialog's cancel listener and onDestroy both cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose info fetch failed with an IO or parse error; hasNewHtml
	 * compares against it so the same stream is not queried again. Marked volatile so a write made
	 * on one thread is visible to reads on another.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist comes through the playlist manager; it decides whether onStop saves
	 * the list and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both the playlist and the service exist; onServiceConnected
	 * and refreshPlaylistView consume it and clear it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the framework asks for a non-configuration instance and cleared again on every
	 * onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, or null when the menu is not built yet or refresh is not offered;
	 * showRefreshAction and hideRefreshAction do nothing to the menu while it is null.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a request to expand the refresh action made before the menu existed;
	 * onCreateOptionsMenu honours it once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; it is set for expandable playlists and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is meant to be on screen; the dialog's OK and cancel handlers
	 * clear it, and onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Ringtone kind (1 ringtone, 2 notification, 3 alarm) and list position waiting on a
	 * permission answer; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestValue = -1;

	/**
	 * List shown by this screen; it can be replaced by the service's own instance when both
	 * describe the same playlist, or by a freshly loaded one from the manager.
	 */
	private Playlist playlist;
	private TrackInfoLoader trackInfoLoader;
	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	// views
	private SeekBar seekBar;
	/**
	 * The view fields below are looked up lazily and looked up again when null; onStop drops the
	 * title and seek bar references so later lookups start fresh.
	 */
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Reused by showToast, so each new message replaces the text of the same toast.
	 */
	private Toast toast = null;

	private int themeColor = -536870913;
	private int resolvedColor = -536870913;
	/**
	 * serviceBinding marks a bind already requested; onStart only binds when both flags are false,
	 * which prevents a second bind while the first is still connecting.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate both the context-menu entries and their handlers; only sharing starts
	 * enabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	/**
	 * Flipped on each blink tick to alternate the time view between visible and invisible.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Created while the activity is constructed, so it posts to the main thread; task callbacks
	 * use it to get back onto the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display, recorded in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" launch extra, -1 for none; it is cleared after one use
	 * so a later refresh does not start it again.
	 */
	private int autoPlayTrack = -1;

	// Audio/podcast service
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Takes the service from the binder's serviceRef, marks the binding done, syncs the
		// controls, then reconciles playlists and runs any pending auto-play. audioService is
		// checked for null below because the reference can come back empty.
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// Bind to AudioService
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// Done before the playlist sync so the buttons and time reflect what the service is
			// already doing.
			syncPlaybackUi();

			// onStop stops the blink timer, so a reconnect while paused has to start it again.
			if (audioService != null && isPlayingThisPlaylist()) {
				AudioService.PlaybackState state = audioService.getState();
				if (state == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			// Synchronize our playlist with the service's playlist
			if (playlist != null && audioService != null) {
				// Three cases: a service with no list or an empty list receives ours without
				// auto-play; a service holding the same playlist keeps its instance, which we
				// adopt along with the adapter so both share one current index and state; a
				// service playing some other playlist is left untouched.
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(svcPlaylist)) {
					playlist = svcPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(svcPlaylist);
					}
				}

				// A specific track from the launch intent wins over the generic start-at-0
				// request, and both are cleared so the request runs only once.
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
		public void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	// Cache service
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// Keeps the cache service reference and marks the binding done before switching the
		// service to this screen's cache file.
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// Bind to AudioCacheService
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			// Loads the file named audio_cache.dat first, then switches the service to this
			// screen's own cache file; the order of the two calls is kept as written.
			audioCacheService.preload("audio_cache.dat");
			audioCacheService.switchTo("Radio252382_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// The loader is dropped together with the cache binding.
			cacheServiceBound = false;
			trackInfoLoader = null;
		}
	};

	/**
	 * Checks in order that external storage is mounted, a playlist exists and the position is
	 * valid, then refuses live streams and, for TYPE_RINGTONE only, devices without telephony.
	 * Otherwise it hands the item, the playlist folder and the type to SetRingtoneService. Each
	 * failure shows a long toast naming the reason; for example, position 5 on a three-item list
	 * yields a null item and the "could not get selected item" toast.
	 */
	private void setRingtoneFromItem(int position, int type) {
		if (isStorageMounted()) {
			if (playlist != null) {
				// An invalid index yields null here rather than going to getItem, so an
				// out-of-range position ends in the toast below instead of an exception.
				AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ((type == RingtoneManager.TYPE_RINGTONE))) {
						// Notification and alarm sounds are still allowed on devices without
						// telephony; only the ringtone type is refused there.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast
								.LENGTH_LONG).show();
					} else {
						// The result comes back as a RINGTONE_SET or ERROR broadcast to
						// SetRingtoneReceiver.
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	// Blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Applies the current flag before flipping it: the flag starts false, so the first tick
		// hides the time, the second shows it, and so on.
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Polls the service position, shows it on the seek bar when one exists and always as text, and
	 * reposts itself every 1000 ms. A position of -1 means no position and is shown as "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					// Rescheduling stops as soon as the service is not playing, so a pause or stop
					// ends the loop without anyone removing it.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Save the track's list position
	 */
	private void saveListPosition() {
		// Stores the first fully visible row, or 0 when there is none (an empty list, for
		// example), plus the playlist's player state and current index, in this activity's private
		// preferences. commit writes synchronously, so the values are on disk before onPause
		// returns.
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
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
	 * Get the preferences for this class
	 */
	private SharedPreferences getAudioPreferences() {
		// A named preferences file, separate from the per-activity preferences used for the list
		// position; the shuffle and repeat modes are stored here.
		return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * saved scroll row. Pending auto-play then runs only when the service is stopped, or paused on
	 * a different playlist; for example, with the service paused on this same list, nothing
	 * starts, and a pending track request is still cleared.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252382));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// Start any pending auto-play
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
					playTrack(autoPlayTrack);
				}
				// Cleared whether or not the track was started, so a request that was skipped does
				// not fire on a later refresh.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
					playTrack(0);
				}
			} else {
				// With no request pending there is nothing left to clear.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Scrolls to the row saved by saveListPosition, defaulting to the first row when nothing was
	 * saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * The intent carries only the action and file name; the playlist itself goes through the
	 * manager's static setter, which must be called before the service starts. Completion arrives
	 * as a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist() {
		// Save the current playlist
		final Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252382.PlaylistManager.action.SAVE", null, this, Radio252382_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252382_playlist.json");
		Radio252382_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Sets the current index on our playlist first, then takes the item from the adapter; play is
	 * sent only when that item exists and the service is connected, and in that case the service
	 * first receives our playlist without auto-play.
	 */
	private void playTrack(final int track) {
		if (playlist != null) {
			playlist.setCurrentIndex(track);
		}

		// Start playing the file
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(track) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent svcPlayIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			svcPlayIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", track);
			startService(svcPlayIntent);
			// syncPlaybackUi only sets the title while this field is null, so clearing it makes
			// the next sync read the new now-playing text from the service.
			trackTitleView = null;
			// When not bound, binding again lets onServiceConnected do the UI sync once the
			// connection arrives.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(svcPlayIntent, serviceConnection, BIND_AUTO_CREATE);
			} else {
				syncPlaybackUi();
			}
		}
	}

	/**
	 * Looks the view up on first use; when the layout has no such view the text is dropped.
	 */
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * The text is recorded in statusText even when the view cannot be found, so it is still saved
	 * with the instance state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise the request waits in
	 * startProgressWhenReady until onCreateOptionsMenu runs.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			// The menu isn't ready yet; start the progress once it is
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears any parked request, so a menu built later will not show the progress again.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other value throws
	 * IllegalArgumentException, so callers must pass one of those three.
	 */
	private String getRingtoneTypeName(int type) {
		int nameId;
		switch (type) {
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
		}
		return getString(nameId);
	}

	/**
	 * Lower-cases the fixed prefix, giving "radio_event".
	 */
	private static String getEventName() {
		return ("Radio").toLowerCase() + "_event";
	}

	/**
	 * Applies the mode to our playlist and to the service's playlist, which can be a different
	 * object, persists it under PLAYLIST_MODE, and shows a toast only for non-empty text; the
	 * options menu passes null to change the mode silently.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist svcPlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Does nothing unless the service is playing this screen's playlist. With a current track it
	 * sets the title only when the title view field is empty, shows the position or "0:00", and
	 * restarts the progress loop while playing; without a track it shows "0:00". The buttons are
	 * updated in both cases.
	 */
	private void syncPlaybackUi() {
		if (audioService != null) {
			if (isPlayingThisPlaylist()) {
				if (audioService.hasCurrentTrack()) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					setCurrentTimeText((pos != -1 ? TimeFormatter.format(pos) : "0:00"));
					if (audioService.isPlaying()) {
						if (currentTimeView != null) {
							// Removing before posting keeps a single copy of the loop queued;
							// without it each sync would add another loop and the time would
							// update more than once a second.
							currentTimeView.removeCallbacks(progressRunnable);
							currentTimeView.postDelayed(progressRunnable, 1000);
						}
					}
				} else {
					setCurrentTimeText("0:00");
				}
				updateControlButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * The service gets the mode through its setter rather than a field write; the value is also
	 * stored under REPEAT_MODE and an optional toast is shown.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * False whenever the service or our playlist is missing; otherwise isSamePlaylist decides, so
	 * a different instance of the same playlist still counts.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playing = false;
		if (audioService != null && playlist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			playing = playlist.isSamePlaylist(svcPlaylist);
		}
		return playing;
	}

	/**
	 * Fallback order: our playlist's mode, then the service's mode when we have no playlist, then
	 * SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Builds a playlist with the fixed name, the current shuffle mode, repeat off and this class
	 * as owner, hands it to the manager through its static setter, and starts an expand that reads
	 * the four parallel resource arrays and saves to the JSON file afterwards. The refresh
	 * progress stays shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev542436.app514676.Radio252382.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio252382_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio252382/radio_playlist_41";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio252382_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252382_track_files);
		expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252382_track_titles);
		expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252382_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252382_track_types);
		expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252382_playlist.json");
		expandIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		showRefreshAction();
	}

	/**
	 * Asks the manager to load the saved JSON playlist with the given maximum age; onCreate passes
	 * one day normally and 0 when track info is being restored. The answer is PLAYLIST_LOADED, or
	 * PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		Intent loadIntent = new Intent("com.mivorio.dev542436.app514676.Radio252382.PlaylistManager.action.LOAD", null, this, Radio252382_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252382_playlist.json");
		loadIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(loadIntent);
	}

	/**
	 * Null or empty text shows nothing.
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

	// Hands the loaded playlist to the service, keeping the service's current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the receivers call this, playlist already refers to newPlaylist. If the service
		// holds a different list that is not the same logical playlist as the new one, the method
		// returns without touching the service. Otherwise the service's current track is carried
		// over: its index is kept when it still points at the playing item, else the item is
		// searched in the new list by identity and then by uri. For example, the service at index
		// 4 but its current item now found at index 2 gives the new list index 2.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int newIndex = servicePlaylist.getCurrentIndex();
					if (newIndex == -1 || !AudioItem.areSame(servicePlaylist
							.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							newIndex = newPlaylist.indexOf(item);
							if (newIndex == -1) {
								newIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							newIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				// Copied whenever the service had a list, so the new list reports the service's
				// real playback state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise it checks
	 * the file at the path the service derives for the name.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The content ad is loaded into the same layout that onCreate uses for its first ad load.
		LinearLayout parent = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, parent);
	}

	/**
	 * Assumes a phone when the TelephonyManager is unavailable; only PHONE_TYPE_NONE counts as a
	 * device without telephony.
	 */
	private boolean hasTelephony() {
		boolean phone = true;

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			int deviceType = tm.getPhoneType();
			if (deviceType == TelephonyManager.PHONE_TYPE_NONE) {
				phone = false;
			}
		}
		return phone;
	}

	/**
	 * A null state is treated as unmountable, so only MEDIA_MOUNTED passes; read-only storage does
	 * not.
	 */
	private static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		return (state != null ? state : Environment.MEDIA_UNMOUNTABLE).equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * True for a non-null uri that differs from the last failed one; a null uri gives false.
	 */
	private boolean hasNewHtml(String html) {
		boolean hasNew = false;
		if (html != null) {
			hasNew = !html.equals(lastBadHtml);
		}
		return hasNew;
	}

	/**
	 * Below API 23 (Android M) there is no runtime check, so the answer is always true there.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Records the pending ringtone kind and position, then asks for confirmation. OK opens the
	 * system write-settings screen for this package with request code 50, which onActivityResult
	 * handles; any other button or a cancel drops the pending pair.
	 */
	private void requestWriteSettingsPermission(final int requestType, final int position) {
		pendingRequestCode = requestType;
		pendingRequestValue = position;
		String msg = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener =
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
								startActivityForResult(intent, 50);
								break;

							default:
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRequestValue = -1;
								break;
						}
					}
				};

		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingRequestValue = -1;
					}
				};

		showConfirmDialog(msg, listener, cancelListener);
	}

	/**
	 * Records the pending pair first. Without the storage permission it either shows a rationale
	 * dialog or asks the system directly, using the ringtone kind as the request code so
	 * onRequestPermissionsResult's cases 1 to 3 match the kinds. With the permission granted, it
	 * runs the action at once and clears the pair.
	 */
	private void requestStoragePermission(final int requestType, final int position) {
		final Radio252382 radio = this;
		pendingRequestCode = requestType;
		pendingRequestValue = position;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int permissionResult = ContextCompat.checkSelfPermission(this, permission);
		if (permissionResult != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				String msg = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener =
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Reads pendingRequestCode at click time, which still
										// equals requestType unless another request replaced it
										// while the dialog was open.
										ActivityCompat.requestPermissions(radio, new String[]{
												Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;

									default:
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingRequestValue = -1;
										break;
								}
							}
						};

				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingRequestValue = -1;
							}
						};

				showConfirmDialog(msg, listener, cancelListener);
				return;
			} else {
				ActivityCompat.requestPermissions(this, new String[]{permission}, requestType);
				return;
			}
		} else {
			// pendingRequestCode was just set to requestType, so requestType 2 with position 7,
			// for example, sets the notification sound from item 7.
			switch (pendingRequestCode) {
				case 1:
					setRingtoneFromItem(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromItem(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromItem(pendingRequestValue, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRequestValue = -1;
		}
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which value.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		final Radio252382 radio = this;
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(radio);
		builder.setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * -1 means take the text color of the toolbar_theme attribute; when that attribute is absent
	 * themeColor keeps its previous value. resolvedColor becomes the theme's accent derived from
	 * themeColor. The play, pause and stop buttons are tinted and the title and time text
	 * recolored with themeColor.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeAttr != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
			}
		} else {
			themeColor = color;
		}

		resolvedColor = themeColor;
		int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeAttr != 0) {
			resolvedColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAttr), themeColor);
		}

		// Adapt text and button coloring to the theme color
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(themeColor);
		}

		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(themeColor);
		}

		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * The pause button replaces play only when playing and this screen's playlist is the
	 * service's; a service playing another list leaves play visible here.
	 */
	private void updateControlButtons(boolean playingMusic) {
		playingMusic &= isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingMusic) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingMusic) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Inflates the controls, wires the buttons and list, restores saved state, then picks the
	 * playlist source: the manager when the list is expandable, resource arrays otherwise. A load
	 * or expand already running is not restarted; its result reaches the receiver registered in
	 * onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio252382_activity_title);

		// Inflate the radio controls into their placeholder
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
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
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultAccentColor == -1) {
			defaultAccentColor = AppInfo.getAccentColor(this);
		}

		// True when the info dialog was showing or an info fetch was pending, which changes the
		// maximum age passed to loadPlaylist.
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// Keys here must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				restoringTrackInfo = true;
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
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so a rotation does not replay the
		// auto-play request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is not busy, the source is chosen here; when it is, only the expandable
		// flags are recomputed (and only on a fresh start) and the refresh progress is shown while
		// expanding.
		if (!Radio252382_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio252382_track_types,
					R.array.Radio252382_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A one-day maximum age normally; 0 when track info is being restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? TimeUnit.DAYS.toMillis(1) : 0L);
			} else {
				// A non-expandable list is built synchronously from the four resource arrays and
				// shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Radio252382/radio_playlist_41";
				Playlist.PlaylistExpander loaded = builder.fromResources(this, R.array.Radio252382_track_files,
						R.array.Radio252382_track_titles,
						R.array.Radio252382_track_descriptions,
						R.array.Radio252382_track_types);
				loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				// Without saved state these flags were never restored, so they are computed from
				// the resource arrays.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio252382_track_types,
						R.array.Radio252382_track_files);
			}
			if (Radio252382_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 selects the theme's text color until the toolbar swatch arrives.
		applyToolbarTheme(-1);
	}

	/**
	 * A swatch color of -1 means none was found; the text color is still applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			// Set audio control background
			LinearLayout audioControlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (audioControlLayout != null) {
				audioControlLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Passes the fixed key "material" to the shared checker.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Request code 50 comes from the write-settings screen; if writing is now allowed and both
	 * pending values are set, the chain continues with the storage permission step, otherwise the
	 * pending pair is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRequestValue != -1) {
						requestStoragePermission(pendingRequestCode, pendingRequestValue);
					}
				} else {
					// Permission denied: setting the ringtone is not permitted
					pendingRequestCode = -1;
					pendingRequestValue = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Play pushes our playlist to the service and starts it at the current index, or 0 without a
	 * playlist; pause and stop go straight to the service. Previous and next go through the
	 * service only when it is playing this playlist, otherwise they move the local index and
	 * redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// Play the previous track if playing, else just reset current track index
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			// Play the next track if playing, else just reset current track index
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
			Playlist.ShuffleMode mode = getPlaylistMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or mode
			// counts as OFF.
			Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null
					? playlist.repeatMode : Playlist.RepeatMode.OFF);
			switch (mode) {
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

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override    // PlaylistAdapter.ItemClickListener
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id carries the list position and its group id the action, which
	 * onContextItemSelected decodes. The ringtone entry also requires telephony, and the track
	 * info entry appears only when the item exists.
	 */
	@Override  // PlaylistAdapter.ContextMenuListener
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Get the playlist item we clicked
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the list position; -1 means the item does not come from this menu, so it
		// goes to the superclass.
		final int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		final int groupId = item.getGroupId();
		switch (groupId) {
			// Groups 1 to 3 check the write-settings permission before the storage permission;
			// each keeps the kind and position for the permission callbacks.
			case 1:    // Set ringtone
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:    // Set notification sound
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:    // Set alarm sound
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			// Builds text from describeItem, falling back to the app-name text when it is empty,
			// and starts a plain-text ACTION_SEND.
			case 4:    // Share with...
				if (shareAllowed) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String text = describeItem(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultAccentColor));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			// pendingTrack must be set before showDialog(3), because onPrepareDialog reads it to
			// start the fetch.
			case 6:    // Track info
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						pendingTrack = trackItem;
						showDialog(3);
					}
				}
				break;
			// Only for downloadable, non-live items. The play intent carries the position,
			// playlist id, manager prefix, optional title and a PendingIntent that starts a
			// playlist load. Both PendingIntents use fresh request codes so the system keeps them
			// as separate entries. The download goes to the bound cache service, or through an
			// explicit intent with auto-play set.
			case 11:    // Download and play
				if (playlist != null) {
					AudioItem cacheItem = playlist.getItem(position);
					if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = cacheItem.title;
						Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", Radio252382_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);
						}
						Intent loadIntent = Radio252382_PlaylistManager.createLoadIntent(this, "Radio252382_playlist.json");
						playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(cacheItem.uri, false, true, playPendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", cacheItem.uri);
								downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Downloads without auto-play, through the bound service when there is one.
			case 12:    // Download
				if (playlist != null) {
					AudioItem cacheItem = playlist.getItem(position);
					if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", cacheItem.uri);
							downloadIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.download(cacheItem.uri);
						}
					}
				}
				break;
			// Needs a bound cache service; otherwise nothing happens.
			case 13:    // Cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem cacheItem = playlist.getItem(position);
					if (cacheItem != null) {
						audioCacheService.cancelDownload(cacheItem.uri);
					}
				}
				break;
			// Both groups start playback at the position.
			case 14:
			case 15:    // Play
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Acts only when the service is playing this playlist and the position is its current
			// track.
			case 16:    // Pause
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:    // Stop
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// For the current track of this playlist, playback is stopped before the cached size
			// is reset to 0; otherwise the size is reset only with a bound cache service. The list
			// is redrawn only when something was reset.
			case 18:    // Remove from cache
				if (audioService != null && playlist != null) {
					boolean removed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setSize(playlist.getUri(position), 0);
						}
						removed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setSize(playlist.getUri(position), 0);
						removed = true;
					}
					if (removed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes through the bound service, or through an explicit DELETE intent when
			// unbound.
			case 19:    // Delete download
				if (playlist != null) {
					AudioItem cacheItem = playlist.getItem(position);
					if (cacheItem != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", cacheItem.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.delete(cacheItem.uri);
						}
					}
				}
				break;
			// Unknown groups go to the superclass; every handled group reports the selection as
			// consumed.
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * retVal stays false for anything not handled here, which passes the item on to the
	 * superclass; the repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = false;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				retVal = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					retVal = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					retVal = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					retVal = true;
				}
				break;
			// The shuffle items leave retVal false, so the superclass also receives them after the
			// mode change.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				retVal = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				retVal = false;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				retVal = true;
				break;
			case R.id.refresh:
				// The scroll row is saved before expanding so refreshPlaylistView can restore it
				// once the new list arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				retVal = true;
				break;
			// Prefers the service's now-playing text unless it is empty or equals the "no track"
			// string, and appends a remote item's uri; without a current track it describes our
			// current item; with no text at all it falls back to the app name.
			case R.id.share:
				String text = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String playlistEntry = audioService.getNowPlayingText();
					if (playlistEntry != null && playlistEntry.length() > 0 && !playlistEntry.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, playlistEntry);
					}
					AudioItem playlistItem = audioService.getCurrentItem();
					if (playlistItem != null && playlistItem.isRemote()) {
						String website = playlistItem.uri;
						if (text.length() > 0) {
							text += " ";
						}
						text += website;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = describeItem(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultAccentColor));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				retVal = true;
				break;
		}

		return retVal || super.onOptionsItemSelected(item);
	}

	/**
	 * Keeps the refresh item only when needed and starts the parked progress request once it is
	 * found; without refresh the item is removed and the reference cleared.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When sharing is shown it is forced onto the action bar with the share icon; otherwise
		// the item is removed.
		if (showShareAction) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Reloads the player type, binds to AudioService with the START action unless a bind exists or
	 * is in flight, and registers the three local receivers, each at most once thanks to the null
	 * checks. It ends with a UI sync for the case where the service is already bound.
	 */
	@Override
	public void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			// Bind to AudioService
			serviceBinding = true;
			Intent svcStartIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);
			svcStartIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
			bindService(svcStartIntent, serviceConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252382.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev542436.app514676.Radio252382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev542436.app514676.Radio252382.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev542436.app514676.Radio252382.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev542436.app514676.Radio252382.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		syncPlaybackUi();
	}

	/**
	 * Formats "title (artist, album, year)" using only the parts present, or just the title when
	 * none are; a remote item gets its uri appended after a space. Without a title the uri alone
	 * is used. For example, title "Song", artist "A", year "1999" and no album give "Song (A,
	 * 1999)". The result is always wrapped in the listening_to string, even when the text is
	 * empty.
	 */
	private String describeItem(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String artist = "";
			String album = "";
			String year = "";
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				artist = audioItem.artist;
				album = audioItem.album;
				year = audioItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					text = title + " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				} else {
					text = title;
				}
				if (audioItem.isRemote()) {
					String website = audioItem.uri;
					if (text.length() > 0) {
						text += " ";
					}
					text += website;
				}
			} else {
				title = audioItem.uri;
				if (title != null && title.length() > 0) {
					text = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, stops the
	 * cache task and blinking, unbinds, unregisters all receivers, stops the progress loop, drops
	 * cached views and collapses the refresh action.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Skipped while the manager is busy saving or expanding, so two writes of the same file
		// are never started together.
		if (playlistExpandable && !Radio252382_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (blinkTimer != null) {
			blinkTimer.stop();
		}

		// Both binding flags are cleared here so the next onStart binds again.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressRunnable);
		}
		// Clearing the title reference also makes the next syncPlaybackUi read the title from the
		// service.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	public void onDestroy() {
		// Cancelled here because its callbacks would otherwise post dialog work to a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		// The list position is written on every pause, so it is current whenever the screen leaves
		// the foreground.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back; the dialog's scroll offset is captured only while
	 * the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		if (pendingTrack != null) {
			state.putParcelable("GettingTrackInfo", pendingTrack);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	/**
	 * For expandable playlists it refreshes the ad and reads the manager's status: EXPANDED starts
	 * another expand, SAVED loads with a one-day maximum age, and any other status leaves the list
	 * as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio252382_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(TimeUnit.DAYS.toMillis(1));
			}
		}

	}

	/**
	 * Request codes 1 to 3 are the ringtone kinds from requestStoragePermission; an empty result
	 * array, which a cancelled request produces, counts as a denial. The pending pair is cleared
	 * after every code, including those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRequestValue, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestValue = -1;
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio252382_activity_title);
	}

	/**
	 * Overridden with an empty body, so the superclass's behaviour for this callback does not run
	 * here.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Dialog 2 shows track info in a layout kept in trackInfoView; dialog 3 is an indeterminate
	 * progress dialog whose cancel aborts the fetch. Other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				// Track info dialog
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
			case 3:
				// Track info loading
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling also clears pendingTrack and removes the dialog, so the next
						// showDialog(3) builds a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(3);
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

	/**
	 * Runs on every showDialog call. For dialog 2 it fills each section and hides its heading,
	 * divider and text when the value is empty. For dialog 3 it starts the fetch for pendingTrack.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Track info dialog
				if (showingTrackInfo && trackInfoView != null) {
					TextView info = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (info != null) {
						String value = "";
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							value = trackInfoTitle;
						} else {
							value = getString(R.string.track_has_no_title);
						}
						info.setText(value);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll happens after the description is laid out;
								// scrolling earlier would have no content height to scroll into.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				// Track info loading
				final AudioItem trackItem = pendingTrack;
				if (trackItem != null) {
					// A live stream is queried with StreamInfoTask2 unless its uri already failed,
					// in which case only the static item info is shown.
					if (trackItem.type.isLiveStream()) {
						if (hasNewHtml(trackItem.uri)) {
							pendingTrack = trackItem;
							StreamInfoTask2.DownloadListener2 ti = new StreamInfoTask2.DownloadListener2() {
								@Override
								public void onStreamStats(StreamStats trackInfo) {
									showTrackInfo(trackItem, trackInfo);
								}

								@Override
								public void onError(String uri, int code) {
									// Only IO and parse errors mark the uri as bad; other error
									// codes leave it open to another try.
									if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE)
										lastBadHtml = uri;
									trackInfoTask = null;
									pendingTrack = null;
									removeDialog(3);
									Toast.makeText(Radio252382.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
								}
							};
							StreamInfoTask2 streamTask = new StreamInfoTask2(ti);
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{trackItem.uri});
						} else {
							// We've already tried this link and it doesn't work.  Display just static info and don't try again.
							showTrackInfo(trackItem, StreamStats.empty());
						}
					} else {
						pendingTrack = trackItem;
						TrackInfoListener ti = new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackInfo trackInfo) {
								showTrackInfo(trackItem, trackInfo);
							}
						};
						// An asset is opened relative to the playlist folder when one is set; a
						// missing asset falls back to empty stats through the handler.
						if (trackItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(ti);
							trackInfoTask = assetTask;
							try {
								String filename = trackItem.uri;
								String assetsFolder = playlist != null ? playlist.folder : null;
								if (assetsFolder != null && !"".equals(assetsFolder)) {
									// For example, folder "stations" and uri "a.mp3" open
									// "stations/a.mp3".
									filename = assetsFolder + "/" + filename;
								}
								AssetFileDescriptor afd = getAssets().openFd(filename);
								assetTask.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(
											new Runnable() {
												@Override
												public void run() {
													showTrackInfo(trackItem, StreamStats.empty());
												}
											}
									);
								}
							}
						} else {
							StreamInfoTask streamTask = new StreamInfoTask(ti);
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{trackItem.uri});
						}
					}
				} else {
					// Without a pending track the progress dialog is removed through a post, so
					// the removal happens after this prepare call returns.
					if (handler != null) {
						handler.post(
								new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
									}
								}
						);
					}
				}
				break;
		}
	}

	/**
	 * Clears the task and pending item on the calling thread, then posts the UI work: it removes
	 * the progress dialog, builds the title and stream-stats text, fills the info fields and shows
	 * dialog 2. Only StreamStats carry listener and bitrate figures; other TrackInfo supplies just
	 * artist, album and year.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo info) {
		final StreamStats trackInfo = info instanceof StreamStats ? (StreamStats) info : null;
		// This is called from the info task - post to handler to switch to the UI thread.
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(
					new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							String streamInfo = "";
							if (trackInfo != null && trackInfo != StreamStats.empty()) {
								String lineFeed = System.getProperty("line.separator");
								// With a song title, the title is the item title, a blank line,
								// then the song title.
								if (trackInfo.getSongTitle().length() > 0) {
									trackInfoTitle = item.title + lineFeed + lineFeed + trackInfo.getSongTitle();
								} else {
									trackInfoTitle = item.title;
								}
								// A non-zero status reads as online, zero as offline.
								streamInfo = getString(trackInfo.status != 0
										? R.string.metadata_status_online : R.string.metadata_status_offline);
								streamInfo = streamInfo + lineFeed + getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
										trackInfo.uniqueListeners);
								streamInfo = streamInfo + lineFeed + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
								streamInfo = streamInfo + lineFeed + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
								streamInfo = streamInfo + lineFeed + getString(R.string.metadata_bitrate, trackInfo.bitrate);
							} else {
								trackInfoTitle = item.title;
							}
							trackInfoArtist = info != null ? info.artist : "";
							trackInfoAlbum = info != null ? info.album : "";
							trackInfoYear = info != null ? info.year : "";
							trackInfoShoutcast = streamInfo;
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
							hasNewHtml(item.uri);
						}
					}
			);
		}
	}

	/**
	 * Reconciles the cache service's per-uri entries with the files on disk and with playback.
	 * Cached entries whose file is gone, or all cached entries when caching is off, lose their
	 * flag; DOWNLOADED entries are flagged or reset to NONE; queued items start downloading when
	 * auto-download is on; PLAYING or STREAMING entries that are not current become STOPPED; and
	 * the current item is set to STREAMING, PLAYING or PAUSED. It returns whether anything
	 * changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio252382 radio;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] args) {
			boolean changed = false;
			if (radio.playlist != null && radio.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean cacheAutoDownload = CacheSettings.isAutoDownloadEnabled();
				// For each playlist item, make sure the cache state is accurate
				if (radio.audioService != null) {
					boolean playing = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
					AudioItem currentItem = (playing ? radio.audioService.getCurrentItem() : AudioItem.empty());
					int playlistCount = radio.playlist.size();
					// Checking isCancelled on each item lets the cancel in onStop end the loop
					// early.
					for (int i = 0; i < playlistCount && !isCancelled(); i++) {
						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;

							boolean current = item.isSameAs(currentItem);
							if (radio.audioCacheService.hasEntry(key)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(key);
								if (cacheItem.cached) {
									// Check whether the file still exists
									if (!(cacheEnabled && radio.cacheFileExists(cacheItem.fileName))) {
										radio.audioCacheService.setFlag(key, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Check whether the file exists
									if (cacheEnabled && radio.cacheFileExists(cacheItem.fileName)) {
										radio.audioCacheService.setFlag(key, true);
									} else {
										radio.audioCacheService.setState(key, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								if (cacheAutoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									// Start downloading if it's in the queue and not a stream
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										radio.audioCacheService.download(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) && (!playing || !current)) {
									// The item isn't playing any more
									radio.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// Update current item if we're playing this playlist
							if (playing && current) {
								if (radio.audioService.isPlaying()) {
									radio.audioCacheService.setState(key, radio.audioService.isStreaming()
											? CacheItem.CacheState.STREAMING
											: CacheItem.CacheState.PLAYING);
									changed = true;
								} else if (radio.audioService.isPaused()) {
									radio.audioCacheService.setState(key, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Not playing, just make sure the cache is accurate
					int playlistCount = radio.playlist.size();
					for (int i = 0; i < playlistCount && !isCancelled(); i++) {
						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							if (radio.audioCacheService.hasEntry(key)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(key);
								if (cacheItem.cached) {
									// Check whether the file still exists
									if (!(cacheEnabled && radio.cacheFileExists(cacheItem.fileName))) {
										radio.audioCacheService.setFlag(key, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Check whether the file exists
									if (cacheEnabled && radio.cacheFileExists(cacheItem.fileName)) {
										radio.audioCacheService.setFlag(key, true);
									} else {
										radio.audioCacheService.setState(key, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (radio.playlist != null) {
				AudioCacheService cacheService = radio.audioCacheService;
			}
			return changed;
		}

		/**
		 * A cancelled task skips the redraw; otherwise the list is redrawn only when some entry
		 * changed.
		 */
		@Override
		protected void onPostExecute(Object arg) {
			boolean changed = (Boolean) arg;
			if (!isCancelled()) {
				if (changed && radio.recyclerView != null) {
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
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
	 * Ignores every broadcast unless the service is playing this screen's playlist. STATE_CHANGED
	 * maps the playback state onto the controls and redraws the list; POSITION_CHANGED shows the
	 * seek position, defaulting to 0; NOW_PLAYING_TEXT_CHANGED updates the title; ERROR shows the
	 * message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only respond to changes to this activity's playlist
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
				// Service's state has changed
				String state = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
				intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
				final AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
				switch (newState) {
					// Resets the seek bar and time, shows play, stops blinking with the time left
					// visible, and clears the title unless it already shows "no track".
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updateControlButtons(false);
						// Blinking may have left the time hidden, so it is made visible again when
						// the timer stops.
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// The pause button appears while still preparing, before audio starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControlButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						// Restart the progress timer
						syncPlaybackUi();
						updateControlButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// The time blinks while paused; the progress loop stops on its own because the
					// service no longer reports playing.
					case Paused:
						updateControlButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					int pos = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the "no track" string. Otherwise, while the service is
				// stopped and the title is not already "no track", the incoming text is replaced
				// by an empty title.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					// If the service is stopped, clear the text unless it already shows "no track"
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
				String reason = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
				if (reason != null) {
					// Show the failed status
					setTrackTitle(reason);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * LOADED and EXPANDED both check whether the service holds this playlist or none, keep the old
	 * list's repeat and shuffle modes, install the new list, sync it into the service and redraw.
	 * LOADED also saves the list and resyncs the controls and blinking; EXPANDED hides the refresh
	 * progress. NOT_LOADED starts an expand, and an ERROR carrying ERROR_EXPANDING hides the
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev542436.app514676.Radio252382.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The playlist has finished loading
				boolean playingThisPlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Repeat keeps the current list's mode on load, and shuffle comes from
				// getPlaylistMode.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF);
				// Evaluated before the playlist field is replaced, so it reads the old list's
				// mode.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio252382_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Update the service, if it's active
					syncServicePlaylist(playlist);

					// Also runs any pending auto-play now that a list exists.
					refreshPlaylistView();

					// Save the current playlist
					savePlaylist();

					// playingThisPlaylist was computed against the old list, so the service also
					// receives the new instance when it was playing the old one or had none.
					if (playingThisPlaylist) {
						// Service needs an update because the playlist has changed
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Make sure the playback controls are correctly synced
					syncPlaybackUi();
					// Blinking resumes when the service is paused on this list.
					if (audioService != null && isPlayingThisPlaylist()) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev542436.app514676.Radio252382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist
				expandPlaylist();
			} else if ("com.mivorio.dev542436.app514676.Radio252382.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The playlist has been expanded (also saved)
				boolean playingThisPlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Same mode carry-over as for a loaded list; the expanded list was already saved
				// by the manager.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF);
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio252382_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Update the service, if it's active
					syncServicePlaylist(playlist);

					refreshPlaylistView();

					if (playingThisPlaylist) {
						// Service needs an update because the playlist has changed
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

				}
				hideRefreshAction();
			} else if ("com.mivorio.dev542436.app514676.Radio252382.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev542436.app514676.Radio252382.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only the ERROR_EXPANDING status is acted on, by hiding the refresh progress;
				// other statuses are ignored.
				String statusString = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
}
