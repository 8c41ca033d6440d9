/*
 * Shows a list of radio and audio tracks with play, pause, stop, previous and next controls, and
 * drives playback through a bound AudioService instead of playing audio itself. The playlist is
 * either built from resource arrays in onCreate or requested from Radio252404_PlaylistManager by
 * LOAD, EXPAND and SAVE intents, whose results return as local broadcasts to
 * PlaylistManagerReceiver; AudioServiceReceiver turns service broadcasts into button, title and
 * time updates. The playlist field, the audioService reference and the pendingType and
 * pendingItemIndex pair are shared by these paths; onStart binds and registers the receivers, and
 * onStop unbinds, unregisters and saves. Row context menus start track-info lookups behind a
 * progress dialog, cache actions, sharing, and a settings-permission then storage-permission chain
 * that ends in SetRingtoneService.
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
import java.lang.ref.WeakReference;

/**
 * Acts as the click listener for its own control buttons and as the adapter's row-click and
 * context-menu listener, so PlaylistAdapter rows call back into onItemClick and
 * onCreateItemContextMenu.
 */
public class Radio252404 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Ids for the managed-dialog calls showDialog and removeDialog; onCreateDialog builds each
	 * dialog once, and onPrepareDialog fills it or starts its work before each show.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int PROGRESS_DIALOG = 3;

	/**
	 * Base for the three permission codes: adding 1, 2 or 3 gives the ringtone, notification and
	 * alarm codes. These serve as pendingType, as the requestPermissions request code and as the
	 * matching context-menu group ids.
	 */
	private final static int EDIT_PERMISSIONS_REQUEST = 0;
	/**
	 * Passed only to startActivityForResult for the system write-settings screen, and matched in
	 * onActivityResult.
	 */
	private final static int EDIT_SETTINGS_REQUEST = 50;

	private static boolean enabled = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable is
	 * its only caller here.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * -1 marks the color as not read yet; onCreate replaces it once with AppInfo.getAccentColor.
	 */
	int appAccentColor = -1;

	protected LinearLayoutManager layoutManager;
	/**
	 * The type and row of a ringtone request that waits on a permission dialog or the settings
	 * screen. -1 means nothing is pending, and each finished, refused or cancelled path resets
	 * both to -1.
	 */
	private int pendingType = -1;
	private int pendingItemIndex = -1;
	/**
	 * The list this activity shows. It can be swapped for the service's own instance on connect,
	 * or for the manager's result on a load or expand broadcast, so other code should not keep an
	 * old reference.
	 */
	private Playlist playlist;
	private PlayerType playerMode = PlayerType.STREAM;
	private TrackInfoLoader dialogLoader;
	private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private int swatchColor;
	private String statusText;
	/**
	 * One Toast is reused by showToast, so a new message replaces the one on screen instead of
	 * queuing behind it.
	 */
	private Toast toast = null;
	/**
	 * Default tint for the control icons and texts, white with alpha 0xDF; applyToolbarColor
	 * overwrites it from the theme or the toolbar swatch.
	 */
	private int controlsTextColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	private MenuItem refreshMenuItem;
	private View trackInfoView;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
	 * expandable, and saved across recreation.
	 */
	private boolean refreshAvailable;
	boolean showingTrackInfo;
	/**
	 * Records a spinner request made before refreshMenuItem existed, so onCreateOptionsMenu can
	 * start the spinner later.
	 */
	private boolean refreshSpinning;
	private boolean retainingInstance;
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * Requests track 0 once a playlist and the service are both present; a specific autoPlayTrack
	 * takes precedence over it.
	 */
	private boolean autoPlayPending;
	private boolean playlistExpandable;
	/**
	 * Row index from the AutoPlayTrack launch extra, -1 for none; consumed in onServiceConnected
	 * or refreshTrackList and reset to -1 there.
	 */
	private int autoPlayTrack = -1;
	private boolean showShareMenu = true;

	private boolean showRingtoneMenu = false;
	private boolean showNotificationMenu = false;
	private boolean showAlarmMenu = false;

	private boolean showShareAction = true;
	/**
	 * Toggled on each blinker tick so the elapsed-time view alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the thread that built it;
	 * showTrackInfo and the error paths post their dialog work here.
	 */
	private final Handler handler = new Handler();
	protected RecyclerView recyclerView;

	/**
	 * The track-info dialog's contents are kept in fields so onSaveInstanceState can store them
	 * and onPrepareDialog can refill the dialog after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. Non-null means a lookup is in progress; it is saved so
	 * the lookup restarts after recreation.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask metadataTask;
	/**
	 * The last stream URL whose metadata lookup failed with an I/O or parse error. Volatile, so a
	 * write from a listener callback is seen by code reading it on another thread.
	 */
	volatile String lastFailedUrl;
	private int displayRotation = -1;
	/**
	 * Binding callbacks for AudioService. onServiceConnected is where a playlist chosen before the
	 * service existed finally reaches it, and where a deferred autoplay starts.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through a weak reference, so get() can return null;
			// the later steps check audioService before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateNowPlaying();
			// A service that is paused on this same playlist restarts the blinking time display.
			if (audioService != null && isPlaylistActive()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			// Make sure the playlist for my playlist receiver and the audio
			// service playlist are the same.
			if (playlist != null && audioService != null) {
				// If the service already holds a non-empty list that isSamePlaylist matches, this
				// activity adopts the service's object, so both share the current index and state.
				// If the service list is null or empty, the service receives this activity's list
				// instead. A different non-empty service list leaves both sides unchanged.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					boolean playlistIsSame = playlist.isSamePlaylist(servicePlaylist);
					if (playlistIsSame) {
						playlist = servicePlaylist;
						// 3 is the same player type value that this activity puts in each
						// PLAYER_TYPE extra it sends.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// See if there is a pending item to start playing.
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
			// Only the bound flag changes; audioService keeps its last value until onDestroy
			// clears it.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// The shared cache file is preloaded first, and only then does switchTo select this
			// activity's own cache file.
			cacheService.preload("audio_cache.dat");
			cacheService.switchTo("Radio252404_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			dialogLoader = null;
		}
	};
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private SeekBar seekBar;
	private TextView trackTitleView;
	/**
	 * Runs on each timer tick. Whenever the state receiver stops the blinker, it also sets the
	 * time view visible, because a stop can leave the view hidden.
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
	private CacheSyncTask cacheSyncTask;
	/**
	 * Polls the service once a second while it reports playing, rescheduling itself on the seek
	 * bar when one exists and otherwise on the time view. A position of -1 means no position and
	 * shows 0:00. Once isPlaying is false the chain ends until updateNowPlaying posts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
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
					int position = audioService.getPosition();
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

	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventTag();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Set ringtone.
			if (showRingtoneMenu && isTelephonyAvailable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			// Set notification sound.
			if (showNotificationMenu) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			// Set alarm clock sound.
			if (showAlarmMenu) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			// Share this stream.
			if (showShareMenu) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts, and drops the brackets when
	 * all three are empty; remote items get the URI appended, and with no title the URI alone is
	 * used. Example: title "Song", artist "Band", no album and year "1999" give "Song (Band,
	 * 1999)". The text is always passed through the listening_to string, even when it is empty.
	 */
	private String buildListeningText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				if (haveArtist || haveAlbum || haveYear) {
					nowPlayingText = title + " (";

					if (haveArtist) {
						nowPlayingText += artist;

						if (haveAlbum) {
							nowPlayingText += ", " + album;
						}

						if (haveYear) {
							nowPlayingText += ", " + year;
						}
					} else if (haveAlbum) {
						nowPlayingText += album;

						if (haveYear) {
							nowPlayingText += ", " + year;
						}
					} else if (haveYear) {
						nowPlayingText += year;
					}

					nowPlayingText += ")";
				} else {
					nowPlayingText = title;
				}

				if (item.isRemote()) {
					nowPlayingText = (nowPlayingText.length() > 0 ? nowPlayingText + " " : nowPlayingText) + item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Second step of the ringtone chain. If storage write is already granted, the ringtone is set
	 * at once and the pending pair is cleared. Otherwise a permission request goes out with the
	 * type as its code, and onRequestPermissionsResult finishes the job using pendingItemIndex.
	 */
	private void requestStoragePermissionAndSet(final int type, final int itemPosition) {
		pendingType = type;
		pendingItemIndex = itemPosition;

		// See if we have permission to write to external storage.
		int permissionStatus = ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
			// See if we were denied permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// We were denied once before. Show an explanation of why we
				// need permission, then ask again.
				String msg = getString(R.string.file_save_permission_request);
				showConfirmDialog(msg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored pendingType as the request code; it equals the
								// type argument set above, so the result lands in the matching
								// case of onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Radio252404.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Refusing the explanation drops the pending request, so a later
								// permission result cannot act on a stale row.
								pendingType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				// Ask for the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Only types 1 to 3 do anything; any other type still clears the pending pair.
			switch (type) {
				case EDIT_PERMISSIONS_REQUEST + 1:
					setAsRingtone(itemPosition, RingtoneManager.TYPE_RINGTONE);
					break;

				case EDIT_PERMISSIONS_REQUEST + 2:
					setAsRingtone(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case EDIT_PERMISSIONS_REQUEST + 3:
					setAsRingtone(itemPosition, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file with a maximum age in
	 * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
	 * the latter makes PlaylistManagerReceiver expand the playlist from resources.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252404.PlaylistManager.action.LOAD", null,
			Radio252404.this, Radio252404_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252404_playlist.json");
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Called from the metadata listeners and from onPrepareDialog. Clearing the pending item and
	 * task first means a save after this point no longer restarts a finished lookup. The dialog
	 * work is posted to the handler so it runs on the handler's thread.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo info) {
		pendingTrackInfoItem = null;
		metadataTask = null;

		// Make the info available to the tack info dialog and display it.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(PROGRESS_DIALOG);

					String line = System.getProperty("line.separator");
					String text = "";

					// The stats section is filled only for real stream stats. The shared
					// StreamStats.empty() instance, passed when a URL already failed, is compared
					// by identity and leaves the section blank. Example: item title "Jazz FM" with
					// song title "Tune" gives "Jazz FM", two line separators, then "Tune".
					if (info instanceof StreamStats && info != StreamStats.empty()) {
						StreamStats stats = (StreamStats) info;
						trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + line + line + stats.getSongTitle() : item.title;
						text = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line +
							getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + line +
							getString(R.string.metadata_peak_listeners, stats.peakListeners) + line +
							getString(R.string.metadata_max_listeners, stats.maxListeners) + line +
							getString(R.string.metadata_bitrate, stats.bitrate);
					} else {
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = text;
					// A null info leaves artist, album and year empty, so onPrepareDialog hides
					// their sections.
					trackInfoArtist = info != null ? info.artist : "";
					trackInfoAlbum = info != null ? info.album : "";
					trackInfoYear = info != null ? info.year : "";
					trackInfoDescription = item.description;
					// A fresh lookup starts the description at the top; only a restored dialog
					// uses a saved scroll offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * True only for a non-null URL that differs from the last failed one; while lastFailedUrl is
	 * null, every non-null URL counts as new.
	 */
	private boolean isNewUrl(String url) {
		return url != null && !url.equals(lastFailedUrl);
	}

	/**
	 * Asks the cache service for the full path of a cache file name and checks that the file
	 * exists; false without a connected cache service or with an empty name.
	 */
	private boolean isCacheFileAvailable(String path) {
		return cacheService != null && path != null && path.length() > 0
			&& new File(cacheService.getCachePath(path)).exists();
	}

	/**
	 * Writes the mode to this activity's list and separately to the service's list, since they may
	 * be different objects, then stores it under PLAYLIST_MODE. The local playlist variable
	 * declared below shadows the field.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist playlist = null;

		if (audioService != null) {
			playlist = audioService.getPlaylist();
		}

		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		SharedPreferences prefs = getAppPreferences();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Menu paths pass null, so only the toggle buttons show a toast.
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * The service is told through setRepeatMode, while the local list's field is set directly, and
	 * the mode is saved under REPEAT_MODE; the toast rule is the same as for shuffle.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getAppPreferences();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	// Keeps the current track index and state in step with the service's playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service already holds this activity's list object, its index is
				// trusted. Otherwise the incoming list must be the same playlist as the service's,
				// or the method returns before the service is touched.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					// The index is recomputed when the service list has no current index, or when
					// its item there differs from what the service is playing. Example: the
					// service plays an item that sits at row 5 of the new list, so indexOf returns
					// 5; indexOfUri finds it by URI when the item object differs.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							// Try to find the track by item first, then by its URI.
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index of -1, or one past the list, leaves the new list's current index as
					// it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list takes the service's playback state so rows draw the right play or
				// pause state.
				newPlaylist.playerState = audioService.getState();
			}

			// Send the playlist to the service.
			audioService.setPlaylist(newPlaylist);
			// Reached only when the service had no list or the lists were accepted above; 3
			// matches the PLAYER_TYPE value sent elsewhere.
			audioService.playerType = 3;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio252404_activity_title);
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
		// Delegates to the shared static checker with the fixed key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Called on return from the system write-settings screen. If writing settings is now allowed,
	 * the stored request moves on to the storage-permission step; otherwise it is dropped. Other
	 * codes reach only the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case EDIT_SETTINGS_REQUEST:
				if (!canWriteSettings()) {
					pendingType = -1;
					pendingItemIndex = -1;
				} else {
					// We were granted permission, so request permission to
					// write to external storage as needed.
					if (pendingType != -1 && pendingItemIndex != -1) {
						requestStoragePermissionAndSet(pendingType, pendingItemIndex);
					}
				}

				break;
		}

		// The superclass sees every request code, including the settings one handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches on the clicked view's id; a view whose id matches none of the controls does
	 * nothing.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int resId = v.getId();

			if (resId == R.id.play) {
				if (audioService != null) {
					// The service gets this activity's list before the play intent, so TRACK_INDEX
					// (the current row, or 0 without a list) refers to the same list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
					intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventTag();
					getActivityTitleForAnalytics();
				}
			} else if (resId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
					startService(intent);
				}
			} else if (resId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(intent);
				}
			} else if (resId == R.id.prev) {
				// Previous and next go to the service only while it plays this activity's list.
				// Otherwise only the local current index moves and the rows are redrawn, without
				// any playback.
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
			} else if (resId == R.id.next) {
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
			} else if (resId == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL, including SHUFFLE, turns shuffle off; SEQUENTIAL
				// turns it on.
				Playlist.ShuffleMode mode = getPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			} else if (resId == R.id.indicator_repeat) {
				// Each click cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing list
				// or mode counts as OFF.
				Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ?
					playlist.repeatMode : Playlist.RepeatMode.OFF;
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
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int idx = item.getItemId();

		if (idx != -1) {
			handled = true;

			switch (item.getGroupId()) {
				// The show flag is checked again here. With settings writable the chain goes
				// straight to the storage step; otherwise the write-settings request comes first,
				// and onActivityResult continues the chain.
				case 1: // Set ringtone.
					if (showRingtoneMenu) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(EDIT_PERMISSIONS_REQUEST + 1, idx);
						} else {
							requestSettingsPermission(EDIT_PERMISSIONS_REQUEST + 1, idx);
						}
					}
					break;

				case 2: // Set notification sound.
					if (showNotificationMenu) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(EDIT_PERMISSIONS_REQUEST + 2, idx);
						} else {
							requestSettingsPermission(EDIT_PERMISSIONS_REQUEST + 2, idx);
						}
					}
					break;

				case 3: // Set alarm clock sound.
					if (showAlarmMenu) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(EDIT_PERMISSIONS_REQUEST + 3, idx);
						} else {
							requestSettingsPermission(EDIT_PERMISSIONS_REQUEST + 3, idx);
						}
					}
					break;

				case 4: // Share.
					if (showShareMenu) {
						// The shared text comes from the selected row; an empty result falls back
						// to the listening_to string with the app name.
						String listeningText = "";

						if (playlist != null) {
							AudioItem track = playlist.getItem(idx);

							if (track != null) {
								listeningText = buildListeningText(track);

								if (listeningText.length() == 0) {
									listeningText = getString(R.string.listening_to,
										AppInfo.getAppName(this, appAccentColor));
								}

								Intent intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, listeningText);
								startActivity(intent);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}
					}
					break;

				case 6: // Track info.
					if (playlist != null) {
						final AudioItem track = playlist.getItem(idx);

						if (track != null) {
							// Only the item is stored and the progress dialog shown here;
							// onPrepareDialog for PROGRESS_DIALOG starts the actual lookup.
							pendingTrackInfoItem = track;
							showDialog(PROGRESS_DIALOG);
						}
					}
					break;

				case 11: // Play using cache.
					if (playlist != null) {
						final AudioItem track = playlist.getItem(idx);
						// Only downloadable items that are not live streams can be played through
						// the cache. The wrapped play intent carries the row, the player type, the
						// playlist id, the manager prefix, the title when there is one, and a
						// nested PendingIntent for reloading the playlist file.
						if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
							final int requestCode = RequestCodes.next();
							final Playlist p = playlist;
							final String title = track.title;
							Intent intent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", idx);
							intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
							if (p != null) {
								intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", p.id);
							}
							intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", Radio252404_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);
							}
							Intent loadIntent = Radio252404_PlaylistManager.createLoadIntent(this, "Radio252404_playlist.json");
							intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
							if (pendingIntent != null) {
								// With a connected cache service the download starts directly.
								// Otherwise a DOWNLOAD intent carries the URI, the autoplay flag
								// and the pending play intent to the cache service.
								if (cacheService != null) {
									cacheService.startDownload(track.uri, false, true, pendingIntent);
								} else {
									intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", track.uri);
									intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								getEventTag();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				case 12: // Cache it.
					if (playlist != null) {
						final AudioItem track = playlist.getItem(idx);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
							Intent intent = null;
							// Same two routes as playing from the cache, but with autoplay false
							// and no play intent.
							if (cacheService == null) {
								intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", track.uri);
								intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								cacheService.download(track.uri);
							}
						}
					}
					break;

				case 13: // Cancel the download.
					if (playlist != null && cacheService != null) {
						AudioItem track = playlist.getItem(idx);
						if (track != null) {
							cacheService.cancelDownload(track.uri);
						}
					}
					break;

				case 14: // Start playback.
				case 15: // Resume playback.
					playTrack(idx);
					getEventTag();
					getActivityTitleForAnalytics();
					break;

				case 16: // Pause playback.
					if (audioService != null && playlist != null) {
						boolean matchPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						// Parsed as (matchPlaylist && isCurrentIndex) ? true : false, so pause,
						// stop and reset act only on the row that is current in the list the
						// service is playing.
						boolean matchTrack = matchPlaylist && playlist.isCurrentIndex(idx) ? true : false;
						if (matchTrack) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case 17: // Stop playback.
					if (audioService != null && playlist != null) {
						boolean matchPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean matchTrack = matchPlaylist && playlist.isCurrentIndex(idx) ? true : false;
						if (matchTrack) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
							startService(intent);
						}
					}
					break;

				// On the current row, playback stops and the cached size is reset to 0. On another
				// row only the size is reset, and only when a cache service is connected. Rows are
				// redrawn only when one of these happened.
				case 18: // Reset playback.
					if (audioService != null && playlist != null) {
						boolean matchPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean matchTrack = matchPlaylist && playlist.isCurrentIndex(idx) ? true : false;
						boolean update = false;
						if (matchTrack) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (cacheService != null) {
								cacheService.setSize(playlist.getUri(idx), 0);
							}
							update = true;
						} else if (cacheService != null) {
							cacheService.setSize(playlist.getUri(idx), 0);
							update = true;
						}
						if (update) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19: // Remove from offline library.
					if (playlist != null) {
						AudioItem track = playlist.getItem(idx);
						// Deletion goes straight to the connected cache service or, without one,
						// through a DELETE intent.
						if (track != null) {
							Intent intent = null;
							if (cacheService == null) {
								intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", track.uri);
								startService(intent);
							} else {
								cacheService.delete(track.uri);
							}
						}
					}
					break;

				default:
					handled = false;
					break;
			}
		}

		// Unhandled items, including id -1, fall through to the superclass.
		if (!handled) {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Order matters: the control stub is inflated before the buttons are looked up, the recycler
	 * and its layout manager exist before any playlist is shown, and saved state is read before
	 * choosing how to obtain the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio252404_activity_title);

		// Add the player controls to the main activity.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID leaves the inflated root with the id from its own layout. The buttons are
			// looked up only after inflation.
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
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean needToLoadTrackInfo = false;
		if (appAccentColor == -1) {
			appAccentColor = AppInfo.getAccentColor(this);
		}

		if (savedInstanceState != null) {
			// True when the info dialog was showing; the check below also sets it when a lookup
			// was still pending at save time.
			showingTrackInfo = needToLoadTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingTrackInfoItem != null) {
				needToLoadTrackInfo = true;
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
				// The restored title is put back on the controls at once.
				setTrackTitle(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// See if we were supposed to start playing a specific track.
		Intent intent = getIntent();

		// The launch extra is read only on first creation, so recreating the activity after
		// rotation does not start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// See if the playlist manager is currently building the playlist.
		if (!Radio252404_PlaylistManager.isLoadingOrExpanding(this)) {
			// Not building the playlist, so make sure the playlist manager has
			// the latest completed playlist and make sure the most current one gets loaded.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio252404_track_types,
				R.array.Radio252404_track_files);

			// An expandable playlist gets the refresh action and comes from the manager's saved
			// file through a LOAD request; the broadcast reply installs it.
			if (playlistExpandable) {
				refreshAvailable = true;

				// Accept a saved list of any age while track info state is being restored.
				boolean restoringTrackInfo = pendingTrackInfoItem != null ||
					showingTrackInfo ||
					needToLoadTrackInfo;
				// 86,400,000 ms is 24 × 60 × 60 × 1000, one day.
				long maxPlaylistAge = restoringTrackInfo ? 0 : 86400000L;
				loadPlaylist(maxPlaylistAge);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown at once, with repeat off. At this point neither playlist nor
				// audioService is set, so getPlaylistMode yields SEQUENTIAL.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio252404/radio_playlist_55";
				Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Radio252404_track_files, R.array.Radio252404_track_titles, R.array.Radio252404_track_descriptions,
					R.array.Radio252404_track_types);
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshTrackList();
			}
		} else {
			// While the manager is busy, the flags are worked out only on first creation, because
			// a recreated activity already restored them; the list itself arrives later by
			// broadcast.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio252404_track_types,
					R.array.Radio252404_track_files);
				refreshAvailable = playlistExpandable;
			}

			if (Radio252404_PlaylistManager.isExpanding(this)) {
				// If the menu does not exist yet, showRefreshSpinner only records the request for
				// onCreateOptionsMenu.
				showRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarColor read the text color from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG:
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its fields and scroll view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Both OK and cancel clear showingTrackInfo, so a later save does not
							// bring the dialog back.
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

			case PROGRESS_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops a running lookup and clears the pending item; when no task is
				// set, nothing is cleared.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackInfoItem = null;
							removeDialog(PROGRESS_DIALOG);
						}
					}
				});
				dialog = progressDialog;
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

		// Add the share menu if needed.
		if (showShareAction) {
			MenuItem menuItem = menu.findItem(R.id.share);

			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept for the spinner helpers. Without refresh support the item is
		// removed and the field nulled, so those helpers only update the flag.
		if (refreshAvailable) {
			// Find the refresh menu.
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Start the spinner if it was requested before the menu existed.
			if (refreshSpinning) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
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
		// Cancels a running lookup. On a configuration change onSaveInstanceState has already
		// stored pendingTrackInfoItem before it is cleared here, so the recreated activity
		// restarts the lookup.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The list position is stored before the refresh so refreshTrackList can return to
				// it once the rebuilt list arrives.
				saveScrollPosition();
				expandPlaylist();
				getEventTag();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				// Repeat items apply only when a playlist exists, and are then reported as
				// handled; no toast is shown.
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_on:
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				// Shuffle items apply even without a playlist and leave handled false, so the item
				// is also offered to the superclass.
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				handled = false;
				break;

			case R.id.share: {
				String listeningText = "";
				// The service's now-playing text is preferred unless it is the no_track
				// placeholder, and a remote item's URI is appended. When the service has no
				// current track, the local list's current row is described instead. An empty
				// result falls back to the app name.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String playerTitle = audioService.getNowPlayingText();
					if (playerTitle != null && playerTitle.length() > 0) {
						if (!playerTitle.equals(getString(R.string.no_track))) {
							listeningText = getString(R.string.listening_to, playerTitle);
						}
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (listeningText.length() > 0) {
							listeningText += " ";
						}
						listeningText += currentItem.uri;
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						listeningText = buildListeningText(currentItem);
					}
				}
				if (listeningText.length() == 0) {
					listeningText = getString(R.string.listening_to,
						AppInfo.getAppName(this, appAccentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningText);
				startActivity(intent);
				handled = true;
				break;
			}

			// handled is true even when no service is connected, so the stop item does not reach
			// the superclass.
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position is saved on every pause so refreshTrackList can restore it later.
		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {
			// Nothing is filled unless the info is meant to be showing and the view from
			// onCreateDialog exists.
			if (showingTrackInfo && trackInfoView != null) {
				TextView text;
				TextView label;

				text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					// A null or empty title shows the track_has_no_title text.
					text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View header = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				label = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (label != null) {
						label.setText(trackInfoArtist);
						label.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (label != null) {
						label.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				label = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (label != null) {
						label.setText(trackInfoAlbum);
						label.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (label != null) {
						label.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				label = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (label != null) {
						label.setText(trackInfoYear);
						label.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (label != null) {
						label.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				label = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (label != null) {
						label.setText(trackInfoShoutcast);
						label.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (label != null) {
						label.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				label = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (label != null) {
						label.setText(trackInfoDescription);
						label.setVisibility(View.VISIBLE);
						// Restore the saved scroll position.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the text is laid out; ScrollView
							// clamps scrollTo to the current content height.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (label != null) {
						label.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == PROGRESS_DIALOG) {
			// See if there is a pending item.
			AudioItem item = pendingTrackInfoItem;

			if (item != null) {
				// Live streams query stream stats only for a URL that has not failed before. A
				// repeated failure goes straight to the info dialog with the empty stats object
				// and makes no network call.
				if (item.type.isLiveStream()) {
					//try for metadata if it is a new url
					if (isNewUrl(item.uri)) {
						pendingTrackInfoItem = item;
						StreamInfoListener listener =
							new StreamInfoListener(this, item);
						StreamInfoTask2 task = new StreamInfoTask2(listener);
						metadataTask = task;
						task.execute(item.uri);
					} else {
						//just use the old metadata
						showTrackInfo(item, StreamStats.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					AssetInfoListener listener =
						new AssetInfoListener(this, item);

					// Assets are read through a file descriptor for the asset path, joined to the
					// playlist folder when there is one. Example: folder "radio" and uri
					// "intro.mp3" open "radio/intro.mp3"; an empty or missing folder opens
					// "intro.mp3".
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						metadataTask = task;

						try {
							String filename = item.uri;
							String location = playlist != null ? playlist.folder : null;
							String assetName = location == null || "".equals(location) ?
								filename : location + "/" + filename;
							AssetFileDescriptor afd = getAssets().openFd(assetName);
							task.execute(afd);
						} catch (IOException e1) {
							e1.printStackTrace();
							metadataTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(Radio252404.this, "Something went wrong trying to access local tracks.", Toast.LENGTH_LONG).show();
										removeDialog(PROGRESS_DIALOG);
									}
								});
							}
						}
					} else {
						// Other non-live items go through StreamInfoTask with the URI, and report
						// to the same asset listener.
						StreamInfoTask task = new StreamInfoTask(listener);
						metadataTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// Without a pending item there is nothing to fetch, so the dialog is closed with a
				// message.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(Radio252404.this, "Unable to obtain information about the current track.", Toast.LENGTH_LONG).show();
							removeDialog(PROGRESS_DIALOG);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 set the ringtone for the stored row only when the first permission was granted.
	 * The pending pair is cleared after every result, including other codes passed to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case EDIT_PERMISSIONS_REQUEST + 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case EDIT_PERMISSIONS_REQUEST + 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case EDIT_PERMISSIONS_REQUEST + 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingType = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists react. An EXPANDED status makes the list expand again, a SAVED
		// status reloads the saved file with the one-day age limit, and other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio252404_PlaylistManager.loadStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained across a configuration change; onPause resets
		// the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys written here are the ones onCreate reads back; the pending item is stored only
		// while a lookup is in progress.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live scroll view only while the dialog is showing;
		// otherwise no offset is stored, and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshAvailable);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		// Start up the audio service.
		if (!serviceBound && !serviceStarting) {
			Intent intent;
			// serviceStarting blocks a second bind while the first connection is still pending;
			// onStop resets both flags after unbinding.
			serviceStarting = true;
			intent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
			// BIND_AUTO_CREATE creates the service if needed; the connection callback then sets
			// audioService.
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		// Register to receive broadcasts from the audio service.
		if (audioReceiver == null) {
			IntentFilter filter;

			// Register to receive broadcasts from the audio service.
			filter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Each receiver is registered only while its field is null, and onStop unregisters it
			// and nulls the field, so each start registers it once.
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// Register to receive broadcasts from the ringtone service.
		if (ringtoneReceiver == null) {
			IntentFilter filter;

			filter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Register to receive broadcasts from the playlist manager.
		if (playlistReceiver == null) {
			IntentFilter filter;

			filter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252404.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev542436.app514676.Radio252404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev542436.app514676.Radio252404.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev542436.app514676.Radio252404.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev542436.app514676.Radio252404.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}


		// onServiceConnected repeats this call once a new bind completes.
		updateNowPlaying();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saves only when the manager is not already saving or expanding.
		if (playlistExpandable && !Radio252404_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (blinker != null) {
			blinker.stop();
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		// Unregister our broadcast receiver.
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		// Unregister our ringtone receiver.
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Unregister our playlist manager receiver.
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Stops the progress chain posted on the time view. The references cleared below are
		// looked up again later, and a null trackTitleView also lets updateNowPlaying rewrite the
		// title.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		trackTitleView = null;
		seekBar = null;

		// Collapses the spinner and drops any deferred spinner request.
		hideRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
		// Set the background of the player controls and the color of their elements.
		if (vibrantColor != -1) {
			// -1 means no vibrant color was found, so the controls keep their background; the text
			// color below is still applied.
			swatchColor = vibrantColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(swatchColor);
			}
		}

		applyToolbarColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private static String getEventTag() {
		// Always returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Sets the local current index first, then fetches the row from the adapter; with no adapter
	 * item or no service, nothing else happens.
	 */
	private void playTrack(int position) {

		// Make sure the playlist is set correctly.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

		if (item != null) {
			if (audioService != null) {
				// The service receives this list, then the play intent with the row. If the
				// service is not bound yet, the same intent is used to bind, and the now-playing
				// update is left to onServiceConnected.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
				intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", position);
				startService(intent);
				// Clearing the cached title view makes updateNowPlaying write the new track's
				// title.
				trackTitleView = null;
				if (!serviceBound) {
					serviceStarting = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
					return;
				}
				updateNowPlaying();
			}
		}
	}

	private void setTimeText(String text) {
		// Looked up on first use and kept afterwards.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void setTrackTitle(String title) {
		// statusText keeps the last title for the saved state and for the Stopped checks in the
		// state receiver; the view is found again after onStop nulls it.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private boolean canWriteSettings() {
		// Before API 23 (M) the write-settings permission needs no runtime grant, so this returns
		// true there.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				Settings.System.canWrite(this) :
				true;
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; back or an
	 * outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * First step of the ringtone chain when settings are not writable. The pending pair is stored,
	 * and confirming opens the system write-settings screen for this package; onActivityResult
	 * with EDIT_SETTINGS_REQUEST continues from there.
	 */
	private void requestSettingsPermission(final int type, final int itemPosition) {
		pendingType = type;
		pendingItemIndex = itemPosition;

		String msg = getString(R.string.write_settings_permission_request);
		showConfirmDialog(msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
						startActivityForResult(intent, EDIT_SETTINGS_REQUEST);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingItemIndex = -1;
			}
		});
	}

	private void showToast(String msg) {
		// Null or empty messages show nothing.
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * -1 means read the color from the toolbar theme. If the theme has no toolbar_theme attribute,
	 * the previous controlsTextColor stays, starting at 0xDFFFFFFF.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
				controlsTextColor = color;
			}
		} else {
			controlsTextColor = color;
		}

		// The accent color defaults to the controls' text color, and is replaced by the theme's
		// accent when the toolbar theme exists.
		accentColor = controlsTextColor;
		int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), controlsTextColor);
		}

		ImageView imageView = null;
		TextView textView = null;

		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			// SRC_IN keeps each icon's shape and replaces its color with the text color.
			imageView.setColorFilter(controlsTextColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(controlsTextColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(controlsTextColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(controlsTextColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(controlsTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private boolean isTelephonyAvailable() {

		// Determine if the device is a phone or a tablet
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as no
		// telephony.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Final step of the ringtone chain. It checks external storage, the playlist, the row and the
	 * kind of item before asking SetRingtoneService, which reports back with RINGTONE_SET or ERROR
	 * broadcasts. Live streams are refused with a toast, and so is the ringtone type on devices
	 * without telephony.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {

						// Selected item is for a live stream feed. Show an
						// error message.
						String msg = getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					} else if (!isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {

						// A ringtone was requested, but this is not a phone, so show an
						// error message.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private String getRingtoneTypeName(int type) {
		int resId = 0;
		// Only the three RingtoneManager types are named; any other value throws
		// IllegalArgumentException, and each caller here passes one of the three.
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

	private SharedPreferences getAppPreferences() {
		// Shuffle and repeat modes go to this named shared file, while scroll and track state use
		// the activity's own getPreferences file.
		return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// mode starts as null, so the branch below always runs: the local list's mode wins, then
		// the service's, then SEQUENTIAL.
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

	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			// Defaults to the top row when nothing was saved.
			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, and is stored as row 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", index);

					// The player state and current index are written only when a playlist exists.
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean isPlaylistActive() {
		// True only when the service is connected and isSamePlaylist finds its list to be the same
		// playlist as this activity's.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void refreshTrackList() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once and afterwards only given the new list, so the RecyclerView
		// keeps one adapter across reloads.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_radio252404));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		// See if we were supposed to start playing a track.
		if (playlist != null && audioService != null) {
			boolean playlistIsSame;

			// A requested track plays only if the service is stopped, or is paused on another
			// playlist; autoPlayTrack is cleared whether or not it played. Example: with the
			// service paused on this same playlist, the request is dropped and the paused track
			// stays.
			if (autoPlayTrack >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				playlistIsSame = playlist.isSamePlaylist(servicePlaylist);

				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				Playlist servicePlaylist = audioService.getPlaylist();
				playlistIsSame = playlist.isSamePlaylist(servicePlaylist);

				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame)) {
					playTrack(0);
				}
			} else {
				// With nothing requested, the method ends without touching autoPlayPending.
				return;
			}

			autoPlayPending = false;
		}
	}

	private void showRefreshSpinner() {
		// Start the spinner now, or once the refresh menu item exists.
		if (refreshMenuItem != null) {
			// Expanding the action view shows the spinner; once it is shown, the deferred request
			// flag is cleared.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshSpinning = false;
	}

	private void updateNowPlaying() {
		// Does nothing unless the service plays this activity's list. With no current track only
		// the time is reset. Otherwise the title is set when the cached view was cleared, the time
		// is refreshed, and any earlier progress runnable on the time view is removed before one
		// is posted, so this call does not start a second chain there.
		if (audioService != null && isPlaylistActive()) {
			if (!audioService.hasCurrentTrack()) {
				setTimeText("0:00");
			} else {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();

				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Playing counts only when the service plays this activity's list, so the pause button
		// shows just in that case and the play button otherwise.
		isPlaying = isPlaying && isPlaylistActive();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Hands the manager a fresh list carrying the playlist name, automatic load mode, the current
	 * shuffle mode, repeat off and this class as owner. It then asks the manager to fill the list
	 * from the four resource arrays and save the result to the playlist file; PLAYLIST_EXPANDED or
	 * an ERROR broadcast ends the spinner.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252404.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio252404_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio252404/radio_playlist_55";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		// setCurrentPlaylist runs before startService, the same order savePlaylist uses.
		Radio252404_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252404_track_files);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252404_track_titles);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252404_track_descriptions);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252404_track_types);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252404_playlist.json");
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshSpinner();
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252404.PlaylistManager.action.SAVE", null,
			Radio252404.this, Radio252404_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252404_playlist.json");
		// The list to save is handed over through the manager's static setter before the SAVE
		// intent starts the service.
		Radio252404_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Brings the cache state of each playlist item in line with the player.
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Must be assigned before the task runs; doInBackground reads the playlist and both
		 * services through it.
		 */
		Radio252404 activity;

		/**
		 * Reconciles each row's cache entry with the files on disk and with the player, and
		 * returns whether any entry changed. With the service connected it also queues downloads
		 * and marks the playing row; without it, only the cached flags are checked.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist list = activity.playlist;
			boolean changed = false;
			if (list != null && activity.cacheService != null) {
				boolean shouldSave = CacheSettings.isCacheEnabled();
				boolean shouldDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean matchPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, rows are compared with an empty item,
					// and the matchPlaylist checks below keep them from being marked as playing.
					AudioItem playerItem = matchPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean matchTrack = item.isSameAs(playerItem);
							if (activity.cacheService.hasEntry(uri)) {
								CacheItem info = activity.cacheService.getItem(uri);
								// A row flagged as cached loses the flag when caching is off or
								// its file is gone. A DOWNLOADED row without the flag gains it if
								// the file exists, and otherwise drops back to NONE.
								if (info.cached) {
									boolean canSave = shouldSave && activity.isCacheFileAvailable(info.fileName);
									if (!canSave) {
										activity.cacheService.setFlag(uri, false);
										changed = true;
									}
								} else if (info.state == CacheItem.CacheState.DOWNLOADED) {
									boolean canSave = shouldSave && activity.isCacheFileAvailable(info.fileName);

									if (canSave) {
										activity.cacheService.setFlag(uri, true);
									} else {
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = info.state;
								// With auto download on, queued rows start downloading if they are
								// downloadable and not live. A PLAYING or STREAMING row that is
								// not the service's current item is set to STOPPED.
								if (shouldDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!matchPlaylist || !matchTrack)) {
									activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The service's current row gets STREAMING, PLAYING or PAUSED; in any
							// other player state it is left as it is.
							if (matchPlaylist && matchTrack) {
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									state = CacheItem.CacheState.PAUSED;
								}

								activity.cacheService.setState(uri, state);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the cached flags and DOWNLOADED entries are
					// reconciled, by the same rules as above.
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.hasEntry(uri)) {
								CacheItem info = activity.cacheService.getItem(uri);
								if (info.cached) {
									boolean canSave = shouldSave && activity.isCacheFileAvailable(info.fileName);
									if (canSave) {
										continue;
									}
									activity.cacheService.setFlag(uri, false);
								} else {
									if (info.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									boolean canSave = shouldSave && activity.isCacheFileAvailable(info.fileName);
									if (canSave) {
										activity.cacheService.setFlag(uri, true);
									} else {
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Rows are redrawn only for a finished, uncancelled run that changed something.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Turns AudioService broadcasts into control updates, but only while the service plays this
	 * activity's list; otherwise each broadcast is ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean matchPlaylist = isPlaylistActive();

			if (!matchPlaylist) {
				return;
			}

			if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
				intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState constant name, since Enum.valueOf throws
				// for any other name. States outside the four cases below only redraw the rows.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Paused shows the play button and starts blinking the time; Playing and
					// Preparing stop the blink and force the time visible.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinker != null) {
							blinker.start();
						}
						break;

					case Playing:
						updateNowPlaying();
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;

					// Stopped resets the seek bar and the time, and clears the title unless it is
					// the no_track placeholder.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						updatePlayPauseButtons(false);

						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}
				// Every state change redraws the rows so their play-state icons follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions come in the SEEK_POSITION extra, 0 when missing, and are shown
				// formatted.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. When the service is stopped, any
				// other text is blanked unless the placeholder is already showing.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
				// A non-null error message replaces the title.
				String text = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");

				if (text != null) {
					setTrackTitle(text);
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
	 * Holds the activity and the item through weak references so a running lookup does not keep
	 * them alive. Both are nulled after the first callback, so later callbacks return at once.
	 */
	private static class StreamInfoListener implements StreamInfoTask2.DownloadListener2 {

		private WeakReference<Radio252404> activity;
		private WeakReference<AudioItem> item;

		public StreamInfoListener(Radio252404 activity, AudioItem item) {
			this.activity = new WeakReference(activity);
			this.item = new WeakReference(item);
		}

		@Override
		public void onStreamStats(StreamStats result) {
			if (activity == null || item ==  null) {
				return;
			}

			activity.get().showTrackInfo(item.get(), result);
			activity = null;
			item = null;
		}

		@Override
		public void onError(String uri, int code) {
			if (activity == null || item ==  null) {
				return;
			}
			// ERROR_IO and ERROR_PARSE keep the URL in lastFailedUrl, so it is not queried again.
			if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE) {
				activity.get().lastFailedUrl = uri;
			}
			// The progress dialog is closed and a toast is shown for every error code.
			activity.get().removeDialog(PROGRESS_DIALOG);
			Toast.makeText(activity.get(), R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
			activity = null;
			item = null;
		}
	}

	/**
	 * Uses the same one-shot weak-reference pattern for asset and non-live lookups; the progress
	 * dialog is closed before the result is merged into the item.
	 */
	private static class AssetInfoListener implements TrackInfoListener {

		private WeakReference<Radio252404> activity;
		private WeakReference<AudioItem> item;

		public AssetInfoListener(Radio252404 activity, AudioItem item) {
			this.activity = new WeakReference(activity);
			this.item = new WeakReference(item);
		}

		@Override
		public void onTrackInfo(TrackInfo result) {
			if (activity == null || item ==  null || result == null) {
				return;
			}

			AudioItem track = item.get();
			activity.get().removeDialog(PROGRESS_DIALOG);

			// Only non-empty fields from the result overwrite the item's values.
			track.title = !result.title.isEmpty() ? result.title : track.title;
			track.year = !result.year.isEmpty() ? result.year : track.year;
			track.artist = !result.artist.isEmpty() ? result.artist : track.artist;
			track.album = !result.album.isEmpty() ? result.album : track.album;

			// The merged item is shown together with the raw result, whose artist, album and year
			// fill the dialog.
			activity.get().showTrackInfo(track, result);

			activity = null;
			item = null;
		}
	}

	/**
	 * Applies the manager's results; the new list is read from the manager's static getter, not
	 * from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev542436.app514676.Radio252404.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so it compares the service's list with
				// the old one; a service without a list also counts as a match. Example: if the
				// service and this activity both held list A and the manager returns A2, the match
				// is true, and the service receives A2 after syncing.
				boolean matchPlaylist = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));
				// A loaded playlist keeps the current list's repeat mode (off without one) and
				// takes the shuffle mode from getPlaylistMode.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist p = Radio252404_PlaylistManager.getCurrentPlaylist();

				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Fix up the item index here, because we cache it in the PlaylistManager,
					// and the index and/or contents could get out of sync with the service.
					syncServicePlaylist(playlist);

					refreshTrackList();
					// After loading, the list is saved again through the manager.
					savePlaylist();

					if (matchPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlaying();
					// A service that is paused on this list restarts the blinking time, as on
					// service connect.
					if (audioService != null && isPlaylistActive()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev542436.app514676.Radio252404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the saved list is not loaded, the playlist is rebuilt by an expand request.
				expandPlaylist();
			} else if ("com.mivorio.dev542436.app514676.Radio252404.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean matchPlaylist = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist p = Radio252404_PlaylistManager.getCurrentPlaylist();

				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Fix up the item index here, because we cache it in the PlaylistManager,
					// and the index and/or contents could get out of sync with the service.
					syncServicePlaylist(playlist);

					// Unlike the load case, there is no save here, because expandPlaylist already
					// asks the manager to save after expanding.
					refreshTrackList();

					if (matchPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner is hidden even when the manager had no list to return.
				hideRefreshSpinner();
			} else if ("com.mivorio.dev542436.app514676.Radio252404.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev542436.app514676.Radio252404.PlaylistManager.broadcast.ERROR".equals(action)) {
				String text;

				text = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");

				if (text != null) {
					// STATUS must name a PlaylistStatus constant; only ERROR_EXPANDING is acted
					// on, by hiding the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(text);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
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
			} else if ("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
}
