/*
 * Activity that lists a radio playlist in a RecyclerView and drives a bound audio playback service
 * from it, with track info dialogs, sharing, cache actions and ringtone setting per item. The
 * playlist is built directly from resource arrays, or requested from the playlist manager service
 * (load or expand), whose results come back as local broadcasts to PlaylistManagerReceiver; that
 * receiver swaps mPlaylist, syncs it with the playback service and refreshes the adapter. Buttons,
 * list clicks and menus turn into intents started on the playback service or calls on the cache
 * service. Playback state returns through AudioServiceReceiver broadcasts and a one-second
 * progress runnable. onStart binds the service and registers the receivers and onStop undoes both,
 * so service-driven UI updates arrive only between those two calls.
 */
package com.mivorio.dev542436.app514676;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the playlist adapter, so every user action on the list or the controls
 * lands in a method of this class.
 */
public class Radio252353 extends MivorioActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean DEFAULT_ENABLED = true;

	/**
	 * Static, so one checker instance is shared by all instances of this activity; it is read only
	 * by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker mParentChecker = new MivorioActivity.ParentChecker();

	private int mSwatchColor;
	private String mStatusText;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; it is null until the
	 * first bind completes, which is why almost every use is null-checked.
	 */
	private AudioService mAudioService;
	private AudioServiceReceiver mAudioReceiver;
	private boolean mCacheServiceBound;
	/**
	 * Set only through mCacheConnection; cache actions fall back to starting AudioCacheService
	 * with an intent when this is null.
	 */
	private AudioCacheService mCacheService;
	private SetRingtoneReceiver mRingtoneReceiver;
	private PlaylistManagerReceiver mPlaylistReceiver;
	private LocalBroadcastManager mBroadcastManager;
	private PlaylistCacheTask mPlaylistCacheTask;
	private View mInfoView;
	/**
	 * Vertical scroll of the track info dialog; captured in onSaveInstanceState and re-applied in
	 * onPrepareDialog so a recreated dialog reopens at the same place.
	 */
	int mTrackInfoScrollY;
	/**
	 * These info fields hold the text of dialog 2; showTrackInfo fills them and
	 * onSaveInstanceState saves them, so onPrepareDialog can rebuild the dialog after recreation
	 * without fetching again.
	 */
	String mInfoTitle;
	String mInfoAlbum;
	String mInfoArtist;
	String mInfoYear;
	String mInfoShoutcast;
	String mInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means a fetch is in progress, and it is saved as
	 * "GettingTrackInfo" so onCreate can tell that the progress dialog was up.
	 */
	AudioItem mInfoItem;
	TrackInfoTask mInfoTask;
	/**
	 * Volatile because it is written from the stream-info listener and read on the UI thread; it
	 * holds the uri whose stats fetch last failed, so isNewHtml can skip refetching it.
	 */
	volatile String mLastBadHtml;
	/**
	 * True when the playlist comes from the playlist manager rather than straight from resources;
	 * it decides whether onStop saves the playlist file and whether onRestart reloads or
	 * re-expands it.
	 */
	private boolean mPlaylistWasExpandable;
	private boolean mPendingPlay;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean mConfigChanging;
	protected RecyclerView mRecyclerView;
	protected LinearLayoutManager mLayoutManager;
	private MenuItem mRefreshItem;
	/**
	 * Records a refresh-spinner start requested before the options menu existed;
	 * onCreateOptionsMenu honours it once mRefreshItem is found.
	 */
	private boolean mStartProgressWhenActionReady;
	/**
	 * Whether the options menu keeps the refresh item; true only for an expandable playlist.
	 */
	private boolean mNeedRefreshAction;
	/**
	 * True while dialog 2 is meant to be visible; cleared by its OK button or by cancelling it.
	 */
	boolean mShowingInfo;
	private Playlist mPlaylist;
	private TrackInfoLoader mInfoLoader;
	private SeekBar mSeekBar;
	private TextView mTimeCurrent;
	private TextView mTrackTitle;
	private ImageButton mPlayButton;
	private ImageButton mPauseButton;
	private ImageButton mStopButton;
	/**
	 * -1 means not read yet; onCreate fills it from AppInfo, and it is passed to
	 * AppInfo.getAppName for the fallback share text.
	 */
	int mAccentColor = -1;
	/**
	 * Pending ringtone request, -1 meaning none; it carries the context-menu group and list index
	 * across the permission dialog, the system permission prompt and the write-settings screen.
	 */
	private int mPendingRingtoneType = -1;
	private int mPendingRingtoneIndex = -1;
	private PlayerType mPlayerType = PlayerType.STREAM;
	private Toast mToast = null;
	private int mColor = -536870913;
	private int mColorActive = -536870913;
	/**
	 * mServiceBinding is set before bindService so onStart does not bind a second time while a
	 * connection is still pending; onStop clears both flags after unbinding.
	 */
	private boolean mServiceBound = false;
	private boolean mServiceBinding = false;
	private boolean mRingtoneEnabled = false;
	private boolean mNotificationEnabled = false;
	private boolean mAlarmEnabled = false;
	private boolean mShareEnabled = true;
	private boolean mShowShareAction = true;
	private boolean mBlinkOn = false;
	/**
	 * Main-thread handler; showTrackInfo and onPrepareDialog post UI work through it.
	 */
	private final Handler mHandler = new Handler();
	private int mRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is read only
	 * on a fresh start and consumed once, by onServiceConnected or by refreshAdapter, whichever
	 * first finds both a playlist and a service.
	 */
	private int mAutoPlayTrack = -1;

	/**
	 * On connect, either adopts the service's playlist when it is the same list or hands this
	 * activity's playlist to the service, then runs any pending auto-play.
	 */
	private ServiceConnection mPlaybackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is a ServiceBinder holding a reference to the service; get() can yield
			// null, so the later branches check mAudioService again.
			mAudioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			mServiceBound = true;

			// Updating the controls first lets them show playback that was already running before
			// any auto-play below starts a new track.
			updatePlaybackUi();

			if (mAudioService != null && isPlayingThisPlaylist()
					&& mAudioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// A non-empty service playlist is adopted only when it is the same list, so its
			// current index and state win; if it holds a different non-empty list, neither branch
			// changes anything and the service keeps its own list.
			if (mPlaylist != null && mAudioService != null) {
				Playlist serviceList = mAudioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (mPlaylist.isSamePlaylist(serviceList)) {
						mPlaylist = serviceList;
						mAudioService.playerType = 3;
						mAudioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					mAudioService.setPlaylist(mPlaylist);
					mAudioService.playerType = 3;
					mAudioService.setAutoPlay(false);
				}

				// Auto-play takes priority over a pending play; both flags are cleared and the
				// method returns, so a later refreshAdapter cannot start the track a second time.
				if (mAutoPlayTrack >= 0) {
					playTrack(mAutoPlayTrack);
					mAutoPlayTrack = -1;
					mPendingPlay = false;
					return;
				}
				if (mPendingPlay) {
					playTrack(0);
					mPendingPlay = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			mServiceBound = false;
		}
	};

	private ServiceConnection mCacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Same binder pattern as the playback connection: the service object is read through
			// ServiceBinder.serviceRef.
			mCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			mCacheServiceBound = true;

			// preload is called before switchTo on every connect, each with a fixed file name.
			mCacheService.preload("audio_cache.dat");
			mCacheService.switchTo("Radio252353_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			mCacheServiceBound = false;
			mInfoLoader = null;
		}
	};

	/**
	 * Flips the time text between visible and hidden on each timer tick; with mBlinkOn starting
	 * false the first tick hides it and the next shows it. It runs while playback is paused.
	 */
	private BlinkTimer mBlinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (mTimeCurrent != null) {
				if (mBlinkOn) {
					mTimeCurrent.setVisibility(View.VISIBLE);
				} else {
					mTimeCurrent.setVisibility(View.INVISIBLE);
				}
				mBlinkOn = !mBlinkOn;
			}
		}
	});

	/**
	 * Shows the service position once and re-posts itself after 1000 ms only while the service
	 * reports playing, so the chain ends by itself after a pause or stop; a position of -1 is
	 * shown as "0:00".
	 */
	private Runnable mProgressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (mAudioService != null) {
				if (mSeekBar != null) {
					int pos = mAudioService.getPosition();
					if (pos != -1) {
						mSeekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						mSeekBar.setProgress(pos);
						setTimeText("0:00");
					}

					if (mAudioService.isPlaying()) {
						// With a seek bar the chain runs on the seek bar's queue; without one it
						// runs on mTimeCurrent, which is also the view onStop clears callbacks
						// from.
						mSeekBar.postDelayed(mProgressUpdater, 1000L);
					}
					return;
				}

				int pos = mAudioService.getPosition();
				if (pos != -1) {
					setTimeText(TimeFormatter.format(pos));
				} else {
					setTimeText("0:00");
				}

				if (mAudioService.isPlaying()) {
					mTimeCurrent.postDelayed(mProgressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the "listening to" share text. Example: title "Song", album "A", no artist, year
	 * "1999" gives "Song (A, 1999)"; if the item is remote its uri is appended after a space. With
	 * no title the uri alone is used, and with neither the empty string is still passed into the
	 * listening_to format.
	 */
	private String listeningText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				// Parts inside the parentheses are joined with ", " in the order album, artist,
				// year, skipping any that are null or empty.
				if (haveAlbum || haveArtist || haveYear) {
					title += " (";
					if (haveAlbum) {
						title += album;
						if (haveArtist) {
							title += ", " + artist;
						}
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveArtist) {
						title += artist;
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveYear) {
						title += year;
					}
					title += ")";
				}

				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}

				text = title;

			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Records the request, then makes sure WRITE_EXTERNAL_STORAGE is granted. When it is not, the
	 * permission is requested with the context-menu group as request code, so
	 * onRequestPermissionsResult finishes the job using mPendingRingtoneIndex; when it is, the
	 * sound is set at once and the pending values are cleared.
	 */
	private void startSetRingtone(int type, int index) {
		mPendingRingtoneType = type;
		mPendingRingtoneIndex = index;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, a confirm dialog explains first
			// and only its OK button triggers the permission request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE:
										// The request code is read from mPendingRingtoneType when
										// OK is pressed, which equals the type argument unless
										// another request replaced it meanwhile.
										ActivityCompat.requestPermissions(
												Radio252353.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												mPendingRingtoneType);
										break;
									case Dialog.BUTTON_NEGATIVE:
									default:
										// Cancel or any other button drops the pending request so
										// a later permission result cannot act on it.
										mPendingRingtoneType = -1;
										mPendingRingtoneIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								mPendingRingtoneType = -1;
								mPendingRingtoneIndex = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		}

		// 1, 2 and 3 are the context menu groups for ringtone, notification and alarm
		switch (type) {
			case 1:
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}
		mPendingRingtoneType = -1;
		mPendingRingtoneIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
	 * an extra; onCreate passes one day normally and 0 while an info dialog or fetch was in
	 * progress. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252353.PlaylistManager.action.LOAD", null,
				this, Radio252353_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252353_playlist.json");
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Receives fetched info from a task listener, clears the in-progress state at once, and posts
	 * the UI work to mHandler, which fills the dialog 2 fields, replaces the progress dialog and
	 * shows the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo info) {
		final StreamStats trackInfo = info instanceof StreamStats ? (StreamStats) info : null;
		mInfoTask = null;
		mInfoItem = null;

		if (mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// removeDialog rather than dismiss, so dialog 3 is rebuilt by onCreateDialog
					// the next time a fetch starts.
					removeDialog(3);

					String crlf = System.getProperty("line.separator");

					// StreamStats.empty() is compared by identity and treated the same as null:
					// only the playlist title and no stream statistics are shown.
					if (trackInfo != null && trackInfo != StreamStats.empty()) {
						if (trackInfo.getSongTitle().length() > 0) {
							// Example: item title "Station" and song "Tune" give "Station", two
							// line separators, then "Tune"; with no song title only the item title
							// is used.
							mInfoTitle = item.title + crlf + crlf + trackInfo.getSongTitle();
						} else {
							mInfoTitle = item.title;
						}

						String status;
						// A non-zero status reads as online, zero as offline.
						if (trackInfo.status != 0) {
							status = getString(R.string.metadata_status_online);
						} else {
							status = getString(R.string.metadata_status_offline);
						}

						// Five lines: online status, current and unique listeners, peak, maximum
						// and bitrate, each from its own format string.
						mInfoShoutcast = status + crlf
								+ getString(R.string.metadata_current_listeners,
										trackInfo.currentListeners, trackInfo.uniqueListeners) + crlf
								+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + crlf
								+ getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + crlf
								+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						mInfoTitle = item.title;
						mInfoShoutcast = "";
					}

					// Artist, album and year come from the generic TrackInfo even when it is
					// stream stats; a null info gives empty strings so onPrepareDialog hides those
					// sections.
					mInfoArtist = info != null ? info.artist : "";
					mInfoAlbum = info != null ? info.album : "";
					mInfoYear = info != null ? info.year : "";
					mInfoDescription = item.description;

					// A new result always starts at the top rather than at a scroll position kept
					// from an earlier dialog.
					mTrackInfoScrollY = 0;

					mShowingInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to both the local playlist and the service's playlist, which can be
	 * different objects, persists its name under PLAYLIST_MODE, and shows a toast only when a
	 * non-empty message is given; the options menu passes null to change the mode silently.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (mPlaylist != null) {
			mPlaylist.shuffleMode = mode;
		}
		Playlist list;
		if (mAudioService != null) {
			list = mAudioService.getPlaylist();
		} else {
			list = null;
		}
		if (list != null) {
			list.shuffleMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Same pattern as setShuffleMode, but the service gets the mode through setRepeatMode and the
	 * name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (mAudioService != null) {
			mAudioService.setRepeatMode(mode);
		}
		if (mPlaylist != null) {
			mPlaylist.repeatMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * One click listener serves both OK and Cancel and tells them apart by the button argument;
	 * the cancel listener covers back-press and outside taps, which press no button.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener onClickListener,
								   DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Play and pause swap visibility: pause shows only when the service is active and is playing
	 * this activity's playlist, otherwise play shows. Views are looked up lazily and skipped if
	 * missing from the layout.
	 */
	private void updatePlayButtons(boolean playerActive) {
		playerActive = playerActive && isPlayingThisPlaylist();

		if (mPlayButton == null) {
			mPlayButton = (ImageButton) findViewById(R.id.play);
		}
		if (mPlayButton != null) {
			if (playerActive) {
				mPlayButton.setVisibility(View.GONE);
			} else {
				mPlayButton.setVisibility(View.VISIBLE);
			}
		}

		if (mPauseButton == null) {
			mPauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (mPauseButton != null) {
			if (playerActive) {
				mPauseButton.setVisibility(View.VISIBLE);
			} else {
				mPauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise checks for
	 * a file at the path the cache service gives. PlaylistCacheTask calls this from its background
	 * thread.
	 */
	private boolean cachedFileExists(String fileName) {
		return mCacheService != null && fileName != null && fileName.length() > 0
				&& new File(mCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * True when the uri is non-null and is not the one whose stats fetch last failed; a null uri
	 * gives false, so onPrepareDialog shows empty stats without a fetch.
	 */
	private boolean isNewHtml(String fromUri) {
		return fromUri != null && !fromUri.equals(mLastBadHtml);
	}

	/**
	 * On OK opens the system write-settings screen for this app's package with request code 50;
	 * onActivityResult checks that code, re-tests canWriteSettings and resumes startSetRingtone
	 * with the stored type and index.
	 */
	private void requestWriteSettings(int type, int index) {
		mPendingRingtoneType = type;
		mPendingRingtoneIndex = index;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
						startActivityForResult(intent, 50);
						break;
					case Dialog.BUTTON_NEGATIVE:
					default:
						mPendingRingtoneType = -1;
						mPendingRingtoneIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mPendingRingtoneType = -1;
				mPendingRingtoneIndex = -1;
			}
		});
	}

	// Adopts the service's current track and state when the service plays the same playlist
	private void syncWithServicePlaylist(Playlist playlist) {
		// The service's list is used only when it is a different object from mPlaylist yet the
		// same playlist as the argument; a different playlist returns early, leaving the service
		// untouched.
		if (mAudioService != null && playlist != null) {
			Playlist serviceList = mAudioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				if (!serviceList.equals(mPlaylist)) {
					if (!serviceList.isSamePlaylist(playlist)) {
						return;
					}
					int currentIndex = serviceList.getCurrentIndex();
					// When the service's own index is missing or no longer points at the item the
					// service is playing, the item is located in the new list by equality, then by
					// uri. Example: the service plays uri U and the new list holds U at index 2,
					// so index 2 becomes current.
					if (currentIndex == -1
							|| !AudioItem.areSame(serviceList.getItem(currentIndex),
									mAudioService.getCurrentItem())) {
						AudioItem audioItem = mAudioService.getCurrentItem();
						if (audioItem != null) {
							currentIndex = playlist.indexOf(audioItem);
							if (currentIndex == -1) {
								currentIndex = playlist.indexOfUri(audioItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index that is still invalid leaves the new playlist's own current index
					// as it was.
					if (playlist.isValidIndex(currentIndex)) {
						playlist.setCurrentIndex(currentIndex);
					}
				}
				playlist.playerState = mAudioService.getState();
			}
			// Also reached when the service has no playlist, so the new list is handed over in
			// that case too.
			mAudioService.setPlaylist(playlist);
			mAudioService.playerType = 3;
		}
	}

	/**
	 * One Toast is reused, so rapid toggles replace the text shown instead of queueing a toast for
	 * each tap.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (mToast == null) {
				mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (mToast != null) {
				mToast.setText(message);
				mToast.show();
			}
		}
	}

	/**
	 * -1 means use the text colour of the toolbar theme; if the theme attribute is missing mColor
	 * keeps its previous value. The active colour is the theme's accent with mColor as fallback,
	 * and the play, pause and stop icons plus the title and time texts are tinted with mColor.
	 */
	private void applyColors(int toolbarTextColor) {
		if (toolbarTextColor == -1) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				mColor = toolbarTextColor;
			}
		} else {
			mColor = toolbarTextColor;
		}
		mColorActive = mColor;

		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			mColorActive = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), mColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(mColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(mColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(mColor);
		}

		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(mColor);
		}

		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(mColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and for ringtones the device has a phone. Each failure shows a
	 * long toast; on success SetRingtoneService is started with the item, the playlist folder and
	 * the RingtoneManager type.
	 */
	private void setRingtone(int index, int type) {
		if (isStorageMounted()) {
			if (mPlaylist != null) {
				AudioItem item;
				if (mPlaylist.isValidIndex(index)) {
					item = mPlaylist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String errorString = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
					intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}
		String errorString = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
		Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
	}

	/**
	 * The time view is looked up lazily because onStop does not keep it valid across layouts.
	 */
	private void setTimeText(String text) {
		if (mTimeCurrent == null) {
			mTimeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (mTimeCurrent != null) {
			mTimeCurrent.setText(text);
		}
	}

	/**
	 * Marks the index current locally, then takes the item from the adapter; with no adapter or no
	 * item, or no service, nothing is sent. Otherwise it pushes the playlist to the service and
	 * starts its play action with TRACK_INDEX.
	 */
	private void playTrack(int index) {
		if (mPlaylist != null) {
			mPlaylist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && mAudioService != null) {
			mAudioService.setPlaylist(mPlaylist);
			mAudioService.playerType = 3;
			mAudioService.setAutoPlay(false);

			Intent intent = new Intent(mAudioService.getPlayAction(),
					null, this, mAudioService.getClass());
			intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached title view makes updatePlaybackUi refresh the title from the
			// service's now-playing text, since it only sets the title when this field is null.
			mTrackTitle = null;
			// When not bound yet, binding with the same intent defers the UI update to
			// onServiceConnected.
			if (!mServiceBound) {
				mServiceBinding = true;
				bindService(intent, mPlaybackConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private void setTrackTitle(String text) {
		// mStatusText is saved across recreation and compared against the no_track string by the
		// broadcast handlers.
		mStatusText = text;
		if (mTrackTitle == null) {
			mTrackTitle = (TextView) findViewById(R.id.track_title);
		}
		if (mTrackTitle != null) {
			mTrackTitle.setText(text);
		}
	}

	/**
	 * Maps a RingtoneManager type to its label; any other value throws, so callers pass only the
	 * ringtone, notification or alarm constants.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;

		switch (type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Registers an expander without tracks but with this playlist's name, modes and owner as the
	 * manager's current playlist, then asks the manager to expand it from the four resource arrays
	 * and save it to the JSON file. The refresh spinner runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252353.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Radio252353_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Radio252353/radio_playlist_14";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio252353_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio252353_track_files);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio252353_track_titles);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio252353_track_descriptions);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio252353_track_types);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252353_playlist.json");

		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, restores the saved
	 * scroll position, then handles any auto-play once a playlist and a service are both present.
	 */
	private void refreshAdapter() {
		if (mRecyclerView == null) {
			return;
		}

		if (mRecyclerView.getAdapter() == null) {
			mRecyclerView.setAdapter(new PlaylistAdapter(this, this,
					this, mPlaylist,
					R.layout.audio_list_row_radio252353));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(mPlaylist);
			}
		}

		restoreListPosition();

		if (mPlaylist != null && mAudioService != null) {
			if (mAutoPlayTrack >= 0) {
				boolean playingSameList = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
				// && binds tighter than ||, so playback starts when the service is stopped, or
				// when it is paused on a different list; paused on this list plays nothing, but
				// the request is still consumed.
				if (mAudioService.isStopped() || mAudioService.isPaused() && !playingSameList) {
					playTrack(mAutoPlayTrack);
				}
				mAutoPlayTrack = -1;
			} else {
				if (!mPendingPlay) {
					return;
				}
				boolean playingSameList = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
				if (mAudioService.isStopped() || mAudioService.isPaused() && !playingSameList) {
					playTrack(0);
				}
			}
			mPendingPlay = false;
		}
	}

	/**
	 * Named preference file used for the shuffle and repeat mode names; list position uses the
	 * activity's own preferences instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Priority: the local playlist's mode, then the service's mode, then SEQUENTIAL when neither
	 * exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (mPlaylist != null) {
				mode = mPlaylist.shuffleMode;
			} else if (mAudioService != null) {
				mode = mAudioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to the top of the list when no position was saved.
			int firstVisiblePosition = prefs.getInt("listIndex", 0);
			if (mLayoutManager != null) {
				mLayoutManager.scrollToPosition(firstVisiblePosition);
			}
		}
	}

	private void saveListState() {
		if (mLayoutManager != null) {
			// The first fully visible row is stored; NO_POSITION, as with an empty list, is stored
			// as 0.
			int firstVisiblePosition = mLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == RecyclerView.NO_POSITION) {
				firstVisiblePosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					if (mPlaylist != null) {
						// Player state and current index are stored next to the scroll position
						// only when a playlist exists.
						editor.putString("playerState", mPlaylist.playerState.name());
						editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Forces the time text visible so it is not left hidden half-way through a blink.
	 */
	private void stopBlinking() {
		if (mBlinkTimer != null && mTimeCurrent != null) {
			mBlinkTimer.stop();
			mTimeCurrent.setVisibility(View.VISIBLE);
		}
	}

	private boolean isPlayingThisPlaylist() {
		// Compares with isSamePlaylist rather than identity, so a reloaded copy of the same list
		// still counts.
		return mAudioService != null
				&& mPlaylist != null
				&& mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
	}

	/**
	 * Before Android 6.0 system settings can be written without asking, so only newer releases
	 * need the check.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		return Settings.System.canWrite(this);
	}

	private void resetProgress() {
		if (mSeekBar == null) {
			mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (mSeekBar != null) {
			mSeekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Treated as having a phone when TelephonyManager is unavailable; only PHONE_TYPE_NONE counts
	 * as no phone.
	 */
	private boolean hasPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		boolean phone = true;
		if (tm != null) {
			int telephonyType = tm.getPhoneType();
			if (telephonyType == TelephonyManager.PHONE_TYPE_NONE) {
				phone = false;
			}
		}
		return phone;
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Before the options menu exists mRefreshItem is null, so only the flag is set and
	 * onCreateOptionsMenu starts the animation later.
	 */
	private void startRefreshAnimation() {
		if (mRefreshItem != null) {
			MenuItemCompat.expandActionView(mRefreshItem);
			mStartProgressWhenActionReady = false;
		} else {
			mStartProgressWhenActionReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (mRefreshItem != null) {
			MenuItemCompat.collapseActionView(mRefreshItem);
		}
		mStartProgressWhenActionReady = false;
	}

	private void startBlinking() {
		if (mBlinkTimer != null) {
			mBlinkTimer.start();
		}
	}

	/**
	 * Does nothing unless the service is playing this playlist; the progress runnable is removed
	 * before posting so repeated calls never run two update chains.
	 */
	private void updatePlaybackUi() {
		if (mAudioService != null && isPlayingThisPlaylist()) {
			if (mAudioService.hasCurrentTrack()) {
				if (mTrackTitle == null) {
					setTrackTitle(mAudioService.getNowPlayingText());
				}

				int pos = mAudioService.getPosition();
				setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

				if (mAudioService.isPlaying() && mTimeCurrent != null) {
					mTimeCurrent.removeCallbacks(mProgressUpdater);
					mTimeCurrent.postDelayed(mProgressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayButtons(mAudioService.isPlaying());
		}
	}

	/**
	 * The manager reads the playlist from its static current-playlist slot, so that slot is set
	 * before the SAVE intent is started.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252353.PlaylistManager.action.SAVE", null,
				this, Radio252353_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252353_playlist.json");
		Radio252353_PlaylistManager.setCurrentPlaylist(mPlaylist);

		startService(intent);
	}

	@Override
	public final void onItemClick(int index) {
		// A negative index means no row and is ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (mPlaylist != null && mPlaylist.isValidIndex(index)) {
			AudioItem item = mPlaylist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (mRingtoneEnabled && hasPhone()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (mNotificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (mAlarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (mShareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio252353_activity_title);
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
		// The reachability check uses the shared static checker with the key "material".
		return mParentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code requestWriteSettings uses for the system write-settings screen.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Without a pending type and index, returning from settings does nothing more.
				if (mPendingRingtoneType != -1 && mPendingRingtoneIndex != -1) {
					startSetRingtone(mPendingRingtoneType, mPendingRingtoneIndex);
				}
			} else {
				mPendingRingtoneType = -1;
				mPendingRingtoneIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			Intent intent;
			int id = view.getId();
			if (id == R.id.play) {
				if (mAudioService != null) {
					// Play always hands the service this activity's playlist first and starts at
					// its current index, or 0 with no playlist.
					mAudioService.setPlaylist(mPlaylist);
					mAudioService.playerType = 3;
					intent = new Intent(mAudioService.getPlayAction(), null, this,
							mAudioService.getClass());
					intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX",
							mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (mAudioService != null) {
					intent = new Intent(mAudioService.getPauseAction(), null, this,
							mAudioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (mAudioService != null) {
					intent = new Intent(mAudioService.getStopAction(), null, this,
							mAudioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is not playing this list, only the local cursor moves and the
				// list is redrawn so its highlight moves, without starting playback.
				if (isPlayingThisPlaylist()) {
					intent = new Intent(mAudioService.getPreviousAction(), null, this,
							mAudioService.getClass());
					startService(intent);
				} else if (mPlaylist != null) {
					mPlaylist.previous();
					RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					intent = new Intent(mAudioService.getNextAction(), null, this,
							mAudioService.getClass());
					startService(intent);
				} else if (mPlaylist != null) {
					mPlaylist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE based on the effective mode from
				// getShuffleMode.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF; a missing playlist or
				// mode counts as OFF.
				Playlist.RepeatMode mode = mPlaylist != null && mPlaylist.repeatMode != null ? mPlaylist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the list index set by onCreateItemContextMenu; -1 marks entries not built
		// there and goes to the superclass.
		final int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		Intent intent = null;
		int groupId = item.getGroupId();
		switch (groupId) {
			case 1:
				// Groups 1 to 3 act only when their feature flag is on; without write-settings
				// access the user is sent through requestWriteSettings first.
				if (mRingtoneEnabled) {
					if (canWriteSettings()) {
						startSetRingtone(1, index);
					} else {
						requestWriteSettings(1, index);
					}
				}
				break;

			case 2:
				if (mNotificationEnabled) {
					if (canWriteSettings()) {
						startSetRingtone(2, index);
					} else {
						requestWriteSettings(2, index);
					}
				}
				break;

			case 3:
				if (mAlarmEnabled) {
					if (canWriteSettings()) {
						startSetRingtone(3, index);
					} else {
						requestWriteSettings(3, index);
					}
				}
				break;

			case 4:
				if (mShareEnabled) {
					if (mPlaylist != null) {
						AudioItem audioItem = mPlaylist.getItem(index);
						if (audioItem != null) {
							String sharedMessage = listeningText(audioItem);
							// Falls back to a listening_to text built from the app name when the
							// share text comes out empty.
							if (sharedMessage.length() == 0) {
								sharedMessage = getString(
										R.string.listening_to, AppInfo.getAppName(
												this, mAccentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, sharedMessage);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case 6:
				if (mPlaylist != null) {
					AudioItem audioItem = mPlaylist.getItem(index);
					if (audioItem != null) {
						mInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;

			// Group 11 downloads the track and hands over a ready play request. Two PendingIntents
			// are built with separate RequestCodes.next() codes: one reloads the playlist file,
			// and it is embedded in the play request together with index, playlist id, manager
			// prefix and title.
			case 11:
				if (mPlaylist != null) {
					AudioItem audioItem = mPlaylist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						String title = audioItem.title;

						Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
						if (mPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", mPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX",
								Radio252353_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);
						}

						Intent loadIntent = Radio252353_PlaylistManager.createLoadIntent(this,
								"Radio252353_playlist.json");
						playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
								playIntent, 0);
						if (playPendingIntent != null) {
							// With the cache service bound the download starts directly; otherwise
							// the play request travels as the AUTOPLAY_INTENT extra of a DOWNLOAD
							// intent.
							if (mCacheService != null) {
								mCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
							} else {
								intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT",
										playPendingIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Group 12 downloads without a play request; like group 11 it skips live streams and
			// items that are not downloadable.
			case 12:
				if (mPlaylist != null) {
					AudioItem audioItem = mPlaylist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						if (mCacheService == null) {
							intent = new Intent(
									"com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							mCacheService.download(audioItem.uri);
						}
					}
				}
				break;

			case 13:
				// Cancelling needs a bound cache service; without one the selection is ignored.
				if (mPlaylist != null && mCacheService != null) {
					AudioItem audioItem = mPlaylist.getItem(index);
					if (audioItem != null) {
						mCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			// Groups 14 and 15 both just play the selected row.
			case 14:
			case 15:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause and stop (groups 16 and 17) act only when the row is the current track of
				// the list the service is playing.
				if (mAudioService != null && mPlaylist != null
						&& mPlaylist.isSamePlaylist(mAudioService.getPlaylist())
						&& mPlaylist.isCurrentIndex(index)) {
					mAudioService.playerType = 3;
					mAudioService.setAutoPlay(false);
					intent = new Intent(mAudioService.getPauseAction(), null, this,
							mAudioService.getClass());
					startService(intent);
				}
				break;

			case 17:
				if (mAudioService != null && mPlaylist != null
						&& mPlaylist.isSamePlaylist(mAudioService.getPlaylist())
						&& mPlaylist.isCurrentIndex(index)) {
					mAudioService.playerType = 3;
					mAudioService.setAutoPlay(false);
					intent = new Intent(mAudioService.getStopAction(), null, this,
							mAudioService.getClass());
					startService(intent);
				}
				break;

			case 18:
				if (mAudioService != null && mPlaylist != null) {
					// Group 18 stops playback when the row is playing and sets the cached size for
					// its uri to 0; the list is redrawn only when something was changed.
					boolean changed = false;
					if (mPlaylist.isSamePlaylist(mAudioService.getPlaylist())
							&& mPlaylist.isCurrentIndex(index)) {
						mAudioService.playerType = 3;
						mAudioService.setAutoPlay(false);
						mAudioService.stopPlayback();
						if (mCacheService != null) {
							mCacheService.setSize(mPlaylist.getUri(index), 0);
						}
						changed = true;
					} else if (mCacheService != null) {
						mCacheService.setSize(mPlaylist.getUri(index), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				if (mPlaylist != null) {
					AudioItem audioItem = mPlaylist.getItem(index);
					if (audioItem != null) {
						// Without a bound cache service the delete is sent as an intent instead of
						// a direct call.
						if (mCacheService == null) {
							intent = new Intent(
									"com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
							startService(intent);
						} else {
							mCacheService.delete(audioItem.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order: inflate the controls, wire the buttons and recycler, restore saved state, read
		// the auto-play extra on a fresh start, then build or request the playlist and set
		// colours.
		super.onCreate(savedInstanceState);

		mBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio252353_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated layout keep the root id from its own layout file instead of
			// an id taken from the stub.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (mPlayButton == null) {
			mPlayButton = (ImageButton) findViewById(R.id.play);
		}
		if (mPlayButton != null) {
			mPlayButton.setOnClickListener(this);
		}

		if (mPauseButton == null) {
			mPauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (mPauseButton != null) {
			mPauseButton.setOnClickListener(this);
		}

		if (mStopButton == null) {
			mStopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (mStopButton != null) {
			mStopButton.setOnClickListener(this);
		}

		mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setLayoutManager must come before the adapter is set in refreshAdapter.
		mRecyclerView.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);

		if (mAccentColor == -1) {
			mAccentColor = AppInfo.getAccentColor(this);
		}

		boolean showingTrackInfo;

		if (savedInstanceState != null) {
			// A fetch in progress (mInfoItem saved) counts as showing info too, which makes the
			// playlist load below pass age 0.
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			mShowingInfo = showingTrackInfo;
			// The key must match the one written in onSaveInstanceState.
			mLastBadHtml = savedInstanceState.getString("LastBad7Html");
			mInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (mInfoItem != null) {
				showingTrackInfo = true;
			}
			mInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			mInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			mInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			mInfoYear = savedInstanceState.getString("TrackInfoYear");
			mInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			mInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			mTrackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);
			mStatusText = savedInstanceState.getString("StatusText");

			if (mStatusText != null) {
				setTrackTitle(mStatusText);
			}

			mStartProgressWhenActionReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");

			mNeedRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");

			mPlaylistWasExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		} else {
			showingTrackInfo = false;
		}

		Intent intent = getIntent();
		// Auto-play is read only on a fresh start, so recreation cannot trigger playback again.
		if (intent != null && savedInstanceState == null) {
			mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		mPendingPlay = false;

		// When the manager is not already loading, an expandable playlist is requested from it
		// asynchronously, and a fixed one is built here from the resource arrays and shown at
		// once.
		if (!Radio252353_PlaylistManager.isLoading(this)) {
			mPlaylistWasExpandable = Playlist.isExpandable(this,
					R.array.Radio252353_track_types,
					R.array.Radio252353_track_files);
			if (mPlaylistWasExpandable) {
				mNeedRefreshAction = true;
				if (!mShowingInfo && !showingTrackInfo) {
					// activity being re-created
					loadPlaylist(DateUtils.DAY_IN_MILLIS);
				} else {
					// showing dialog (eg, info) or getting track info
					loadPlaylist(0L);
				}
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Radio252353/radio_playlist_14";
				Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this,
						R.array.Radio252353_track_files,
						R.array.Radio252353_track_titles,
						R.array.Radio252353_track_descriptions,
						R.array.Radio252353_track_types);
				tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.ownerClassName = getClass().getName();
				mPlaylist = tracksBuilder.build();
				refreshAdapter();
			}
		} else {
			// A load already in progress answers by broadcast; here expandability is recomputed
			// only on a fresh start, because recreation restores it from the bundle.
			if (savedInstanceState == null) {
				mNeedRefreshAction = mPlaylistWasExpandable = Playlist.isExpandable(this,
						R.array.Radio252353_track_types,
						R.array.Radio252353_track_files);
			}
			if (Radio252353_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			mRotation = display.getRotation();
		}

		// -1 uses theme colours until onToolbarSwatchReady supplies real ones.
		applyColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				mInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(
						R.string.track_info_dialog_title).setView(
						mInfoView).setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mShowingInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						mShowingInfo = false;
					}
				}).create();
				break;

			case 3:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (mInfoTask != null) {
							mInfoTask.cancel(true);
							mInfoTask = null;
							mInfoItem = null;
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When shown, share is pinned to the toolbar with its own icon; otherwise it is removed.
		if (mShowShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for an expandable playlist; mRefreshItem stays null
		// otherwise, which makes the spinner methods no-ops.
		if (mNeedRefreshAction) {
			mRefreshItem = menu.findItem(R.id.refresh);
			if (mStartProgressWhenActionReady) {
				startRefreshAnimation();
			}
		} else {
			mRefreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The fetch task is cancelled so its listener does not post UI work after the activity is
		// gone.
		if (mInfoTask != null) {
			mInfoTask.cancel(true);
			mInfoTask = null;
		}
		mInfoItem = null;

		mAudioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before expanding so restoreListPosition in
				// refreshAdapter returns to it.
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (mPlaylist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (mPlaylist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (mPlaylist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.share:
				String sharedMessage = "";
				// Prefers the service's now-playing text, unless it is the no_track text, plus the
				// uri for remote items; otherwise the local current item; otherwise the app name.
				if (mAudioService != null && mAudioService.hasCurrentTrack()) {
					String nowPlaying = mAudioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						sharedMessage = getString(R.string.listening_to,
								nowPlaying);
					}

					AudioItem nowPlayingItem = mAudioService.getCurrentItem();
					if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
						if (sharedMessage.length() > 0) {
							sharedMessage += " ";
						}
						sharedMessage += nowPlayingItem.uri;
					}

				} else if (mPlaylist != null
						&& mPlaylist.getCurrentIndex() != -1) {
					sharedMessage = listeningText(mPlaylist.getCurrentItem());
				}
				if (sharedMessage.length() == 0) {
					sharedMessage = getString(R.string.listening_to,
							AppInfo.getAppName(this, mAccentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, sharedMessage);
				startActivity(intent);

				handled = true;
				break;

			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.stop:
				if (mAudioService != null) {
					Intent stopIntent = new Intent(mAudioService.getStopAction(), null, this,
							mAudioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving here keeps the list position and player state even when the activity is not
		// recreated.
		saveListState();
		mConfigChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			// Each optional section (artist, album, year, stream stats, description) shows its
			// heading, divider line and text together or hides all three.
			case 2:
				if (!mShowingInfo || mInfoView == null) {
					break;
				}

				TextView titleText = (TextView) mInfoView
						.findViewById(R.id.title_text);
				if (titleText != null) {
					if (mInfoTitle != null && mInfoTitle.length() > 0) {
						titleText.setText(mInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = mInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = mInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) mInfoView
						.findViewById(R.id.artist_text);
				if (mInfoArtist != null && mInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(mInfoArtist);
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

				View albumHeading = mInfoView
						.findViewById(R.id.album_heading);
				View albumLine = mInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) mInfoView
						.findViewById(R.id.album_text);
				if (mInfoAlbum != null && mInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(mInfoAlbum);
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

				View yearHeading = mInfoView.findViewById(R.id.year_heading);
				View yearLine = mInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) mInfoView
						.findViewById(R.id.year_text);
				if (mInfoYear != null && mInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(mInfoYear);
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

				View shoutcastHeading = mInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = mInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) mInfoView
						.findViewById(R.id.shoutcast_text);
				if (mInfoShoutcast != null && mInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(mInfoShoutcast);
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

				View descriptionHeading = mInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = mInfoView
						.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) mInfoView
						.findViewById(R.id.description_text);
				if (mInfoDescription != null && mInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(mInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) mInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting the scroll lets it run after the dialog has been laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, mTrackInfoScrollY);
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
				break;

			case 3:
				final AudioItem item = mInfoItem;
				// Without an item the progress dialog is removed through a posted runnable rather
				// than while it is still being prepared.
				if (item == null) {
					if (mHandler != null) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
					return;
				}

				// Live streams get stream stats unless their uri already failed; a failure records
				// the uri and shows empty stats, so a second attempt skips the network.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						mInfoItem = item;

						StreamInfoTask2.DownloadListener2 listener = new StreamInfoTask2.DownloadListener2() {
							@Override
							public void onError(String uri, int code) {
								mLastBadHtml = item.uri;
								showTrackInfo(item, StreamStats.empty());
							}

							@Override
							public void onStreamStats(StreamStats trackInfo) {
								showTrackInfo(item, trackInfo);
							}
						};
						StreamInfoTask2 task = new StreamInfoTask2(listener);
						mInfoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, StreamStats.empty());
					return;
				}

				mInfoItem = item;

				TrackInfoListener listener = new TrackInfoListener() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						showTrackInfo(item, info);
					}
				};

				// Assets are opened from the playlist folder when one is set. Example: folder
				// "audio" and uri "a.mp3" open "audio/a.mp3"; an IOException clears the fetch
				// state and removes the progress dialog.
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					mInfoTask = task;
					try {
						String fileName = item.uri;
						String audioFolder = mPlaylist != null ? mPlaylist.folder : null;
						String path = audioFolder != null && !"".equals(audioFolder)
								? audioFolder + "/" + fileName : fileName;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException ex) {
						ex.printStackTrace();
						mInfoTask = null;
						mInfoItem = null;
						if (mHandler != null) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
								}
							});
						}
						return;
					}
				}

				// Other items fall through to StreamInfoTask with the item's uri.
				StreamInfoTask task = new StreamInfoTask(listener);
				mInfoTask = task;
				task.execute(new String[]{item.uri});
				break;

			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 come from startSetRingtone and name the kind of sound; the index is
		// taken from the pending field.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(mPendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(mPendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(mPendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending values are cleared after every result, granted or not.
		mPendingRingtoneType = -1;
		mPendingRingtoneIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only manager-backed playlists are refreshed: an EXPANDED status expands again, SAVED
		// reloads with a one-day age.
		if (mPlaylistWasExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio252353_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
		mConfigChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item is saved only while a fetch runs, so onCreate can tell the fetch from an idle
		// dialog.
		if (mInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", mInfoItem);
		}

		outState.putString("LastBad7Html", mLastBadHtml);
		outState.putBoolean("ShowingTrackInfo", mShowingInfo);

		// The live scroll offset is taken only while the info dialog shows; otherwise the last
		// stored value is kept.
		if (mShowingInfo && mInfoView != null) {
			View scrollView = mInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				mTrackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", mInfoTitle);
		outState.putString("TrackInfoAlbum", mInfoAlbum);
		outState.putString("TrackInfoArtist", mInfoArtist);
		outState.putString("TrackInfoYear", mInfoYear);
		outState.putString("TrackInfoShoutcast", mInfoShoutcast);
		outState.putString("TrackInfoDescription", mInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenActionReady);

		outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", mPlaylistWasExpandable);
		outState.putString("StatusText", mStatusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		mPlayerType = PodcastPreferences.getPlayerType(this);

		// Binding uses the START action with player type 3; the null-checked receivers make a
		// repeated onStart register nothing twice.
		if (!mServiceBound && !mServiceBinding) {
			mServiceBinding = true;
			Intent intent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
			bindService(intent, mPlaybackConnection, BIND_AUTO_CREATE);
		}

		if (mAudioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mAudioReceiver = new AudioServiceReceiver();
			if (mAudioReceiver != null) {
				// Registered with LocalBroadcastManager, so only broadcasts sent inside this
				// process reach these receivers.
				mBroadcastManager.registerReceiver(mAudioReceiver, filter);
			}
		}

		if (mRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			mRingtoneReceiver = new SetRingtoneReceiver();
			if (mRingtoneReceiver != null) {
				mBroadcastManager.registerReceiver(mRingtoneReceiver, ringtoneFilter);
			}
		}

		if (mPlaylistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					"com.mivorio.dev542436.app514676.Radio252353.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev542436.app514676.Radio252353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev542436.app514676.Radio252353.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev542436.app514676.Radio252353.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev542436.app514676.Radio252353.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			mPlaylistReceiver = new PlaylistManagerReceiver();
			if (mPlaylistReceiver != null) {
				mBroadcastManager.registerReceiver(mPlaylistReceiver, playlistFilter);
			}
		}

		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved when leaving, unless the manager is already saving.
		if (mPlaylistWasExpandable
				&& !Radio252353_PlaylistManager.isSaving(this)) {
			savePlaylistFile();
		}

		if (mPlaylistCacheTask != null) {
			mPlaylistCacheTask.cancel(true);
			mPlaylistCacheTask = null;
		}

		stopBlinking();

		// Unbinding only if bound; both binding flags are reset so the next onStart binds again.
		if (mServiceBound) {
			unbindService(mPlaybackConnection);
			mServiceBound = false;
			mServiceBinding = false;
		}

		if (mAudioReceiver != null) {
			mBroadcastManager.unregisterReceiver(mAudioReceiver);
			mAudioReceiver = null;
		}

		if (mRingtoneReceiver != null) {
			mBroadcastManager.unregisterReceiver(mRingtoneReceiver);
			mRingtoneReceiver = null;
		}

		if (mPlaylistReceiver != null) {
			mBroadcastManager.unregisterReceiver(mPlaylistReceiver);
			mPlaylistReceiver = null;
		}

		if (mTimeCurrent != null) {
			mTimeCurrent.removeCallbacks(mProgressUpdater);
		}

		// Nulling the cached views forces fresh lookups, and updatePlaybackUi resets the title
		// from the service on the next start.
		mTrackTitle = null;

		mSeekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch colour: the controls background stays, but the text colour is still
		// applied.
		if (swatchColor != -1) {
			mSwatchColor = swatchColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(mSwatchColor);
			}
		}

		applyColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// success
			} else if ("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action)) {
				// failure
			}
		}
	}

	/**
	 * Handles playlist manager results: loaded or expanded lists replace mPlaylist, a failed load
	 * triggers an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev542436.app514676.Radio252353.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed against the old list before mPlaylist is replaced: true when the
				// service has no list or the same list, so the new list is handed to it
				// afterwards.
				boolean playing = mAudioService != null
						&& (mAudioService.getPlaylist() == null
						|| mAudioService.getPlaylist().isSamePlaylist(mPlaylist));
				// Repeat and shuffle modes of the old list are carried onto the loaded one, so a
				// reload keeps the user's choices.
				Playlist.RepeatMode repeatMode = mPlaylist != null && mPlaylist.repeatMode != null ? mPlaylist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode mode = getShuffleMode();
				Playlist loadedPlaylist = Radio252353_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					mPlaylist = loadedPlaylist;
					mPlaylist.repeatMode = repeatMode;
					mPlaylist.shuffleMode = mode;

					syncWithServicePlaylist(mPlaylist);

					refreshAdapter();

					// The loaded list is written straight back to the file.
					savePlaylistFile();

					if (playing) {
						mAudioService.setPlaylist(mPlaylist);
						mAudioService.playerType = 3;
					}

					updatePlaybackUi();

					if (mAudioService != null && isPlayingThisPlaylist()
							&& mAudioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}

			if ("com.mivorio.dev542436.app514676.Radio252353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
				return;
			}

			if ("com.mivorio.dev542436.app514676.Radio252353.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean playing = mAudioService != null
						&& (mAudioService.getPlaylist() == null
						|| mAudioService.getPlaylist().isSamePlaylist(mPlaylist));
				Playlist.RepeatMode repeatMode = mPlaylist != null && mPlaylist.repeatMode != null ? mPlaylist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode mode = getShuffleMode();
				Playlist loadedPlaylist = Radio252353_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					mPlaylist = loadedPlaylist;
					mPlaylist.repeatMode = repeatMode;
					mPlaylist.shuffleMode = mode;

					syncWithServicePlaylist(mPlaylist);

					refreshAdapter();

					if (playing) {
						mAudioService.setPlaylist(mPlaylist);
						mAudioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
				return;
			}

			if (!"com.mivorio.dev542436.app514676.Radio252353.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev542436.app514676.Radio252353.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf requires the extra to be the exact name of a PlaylistStatus
					// constant; only ERROR_EXPANDING changes anything.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// All service broadcasts are ignored unless the service is playing this activity's
			// playlist.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent
						.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
				intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);

				// valueOf requires the STATE extra to name a PlaybackState constant; Preparing
				// shows the title and pause button with progress at zero, Stopped resets and
				// blanks the title, Playing restarts progress, Paused starts blinking.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Preparing:
						if (mAudioService != null) {
							setTrackTitle(mAudioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlinking();
						if (mSeekBar != null) {
							mSeekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					case Stopped:
						resetProgress();
						updatePlayButtons(false);
						stopBlinking();

						if (mStatusText != null
								&& !mStatusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayButtons(false);
						startBlinking();
						break;

					default:
						break;
				}

				// The list is redrawn after every state change so row highlights follow the
				// service.
				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
				if (mSeekBar != null) {
					// A missing position extra reads as 0 and shows "0:00".
					int seekPos = intent.getIntExtra(
							"com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
					mSeekBar.setProgress(seekPos);
					setTimeText(TimeFormatter.format(seekPos));
					return;
				}
				int seekPos = intent.getIntExtra(
						"com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
				setTimeText(TimeFormatter.format(seekPos));
				return;
			}

			if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track; a real text is blanked while the service is
				// stopped and the title is not already no_track. Example: stopped, title "Song",
				// new text "Next" gives "".
				if (text != null && text.length() != 0) {
					if (mAudioService != null
							&& mAudioService.getState() == AudioService.PlaybackState.Stopped
							&& mStatusText != null
							&& !mStatusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}

			if (!"com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Background pass that reconciles each playlist entry's cache record with the files on disk
	 * and with the service's playback, returning whether any record changed so onPostExecute
	 * redraws the list.
	 */
	final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
		Radio252353 activity;

		@Override
		protected final Boolean doInBackground(Void[] params) {
			boolean updating = false;
			if (activity.mPlaylist != null && activity.mCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.mAudioService != null) {
					boolean playing = activity.mPlaylist
							.isSamePlaylist(activity.mAudioService.getPlaylist());
					// Only a track of the list the service is playing can count as the current
					// track.
					AudioItem nowPlaying = playing
							? activity.mAudioService.getCurrentItem() : AudioItem.empty();
					int count = activity.mPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.mPlaylist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean isTrackNowPlaying = item.isSameAs(nowPlaying);
						if (activity.mCacheService.hasEntry(uri)) {
							CacheItem cacheItem = activity.mCacheService.getItem(uri);
							if (cacheItem.cached) {
								// A record flagged cached loses the flag when caching is off or
								// its file is gone.
								if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
									activity.mCacheService.setFlag(uri, false);
									updating = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A DOWNLOADED record without the flag gains it when the file
								// exists, otherwise drops back to NONE; either way the list is
								// redrawn.
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
									activity.mCacheService.setFlag(uri, true);
								} else {
									activity.mCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								updating = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;
							// QUEUED records download only with auto-download on, and only for
							// downloadable tracks that are not live streams.
							if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.mCacheService.download(item.uri);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING)
									&& (!playing || !isTrackNowPlaying)) {
								// PLAYING or STREAMING on anything other than the current track is
								// reset to STOPPED.
								activity.mCacheService.setState(uri, CacheItem.CacheState.STOPPED);
								updating = true;
							}
						}
						if (playing && isTrackNowPlaying) {
							if (activity.mAudioService.isPlaying()) {
								if (activity.mAudioService.isStreaming()) {
									activity.mCacheService.setState(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.mCacheService.setState(uri, CacheItem.CacheState.PLAYING);
								}
							} else {
								// A current track that is neither playing nor paused keeps its
								// state and does not mark the pass as updating.
								if (!activity.mAudioService.isPaused()) {
									continue;
								}
								activity.mCacheService.setState(uri, CacheItem.CacheState.PAUSED);
							}
							updating = true;
						}
					}
				} else {
					// With no playback service only the cached flags and DOWNLOADED states are
					// reconciled; no playback states are touched.
					int count = activity.mPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.mPlaylist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (activity.mCacheService.hasEntry(uri)) {
							CacheItem cacheItem = activity.mCacheService.getItem(uri);
							if (cacheItem.cached) {
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.mCacheService.setFlag(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
									activity.mCacheService.setFlag(uri, true);
								} else {
									activity.mCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
							}
							updating = true;
						}
					}
				}
			} else if (activity.mPlaylist != null) {
				AudioCacheService cacheService = activity.mCacheService;
			}
			return updating;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean updating) {
			// A cancelled task or an unchanged pass leaves the list as it is.
			if (!isCancelled() && updating && activity.mRecyclerView != null) {
				RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
