/*
 * Shows a radio station list in a RecyclerView and drives playback through a bound AudioService. A
 * playlist manager service loads, expands and saves that list in the background and answers with
 * local broadcasts. onCreate builds the playlist or asks for it, onStart binds the service and
 * registers the receivers, and onStop saves the list, unbinds and unregisters them. The service
 * connection and PlaylistManagerReceiver both reconcile the activity's playlist with the one the
 * service holds. Control clicks and context-menu choices become intents sent to the service.
 * Ringtone requests pass through a write-settings and storage permission chain, and track info is
 * fetched by a background task shown first in progress dialog 3 and then in details dialog 2.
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

public class Radio252381 extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio252381_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() { return "Radio"; }
	
    private static boolean flagEnabled = true;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	@Override protected boolean isToolbarEnabled() { return flagEnabled; }
	@Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
	@Override protected boolean isDetailActivity() { return false; }
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override protected boolean getHandleCustomWindowColor() { return false; }
	
	/**
	 * Holds the shuffle and repeat modes under the keys PLAYLIST_MODE and REPEAT_MODE in a named
	 * preferences file. This is separate from getPreferences, which stores the list scroll row and
	 * player state.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * -1 means the accent colour has not been read yet; onCreate fills it in from AppInfo, and the
	 * share text uses it when asking for the app name.
	 */
	int defaultAccentColor = -1;
	/**
	 * -1 in both fields means no ringtone request is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;

	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	private String statusText;
	private Playlist playlist;
	private View trackInfoView;
	int trackInfoScrollY;
	String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;
	AudioItem m_trackInfoItem;
	TrackInfoTask m_trackInfoTask;
	/**
	 * The uri of a stream whose info fetch ended in one of the error codes listed in
	 * StreamInfoListener.onError. onPrepareDialog skips the network task for that uri and shows
	 * empty stats instead. It is volatile because the listener writes it and the UI code reads it,
	 * and it survives rotation under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True while details dialog 2 is meant to be open; both its OK button and its cancel path
	 * clear it. onCreate uses the saved value to pass a zero max age when it loads the list.
	 */
	boolean showingTrackInfo;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
	 * expandable and is kept across rotation.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when a refresh spinner was asked for before the menu existed, so onCreateOptionsMenu can
	 * start it later.
	 */
	private boolean startProgressWhenReady;
	private MenuItem m_refreshMenuItem;
	
	private int toolbarColor;
	private int currentColor = 0xDFFFFFFF;
	private int toolbarAccentColor = currentColor;
	
	/**
	 * serviceBound is set only in onServiceConnected. serviceStarting is set before each
	 * bindService call, so onStart does not bind a second time while a connection is still
	 * pending. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	private LocalBroadcastManager m_broadcastManager;

	private boolean canSetRingtone = false, canSetNotificationSound = false, canSetAlarmSound = false, canShare = true;
	private boolean m_showShareAction = true;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private boolean blinkVisible = false;
	private TextView trackTitleView;
	private ImageButton playButton, pauseButton, stopButton;

	private boolean playlistExpandable;
	private boolean playOnConnect;
	
	private int displayRotation = -1;
	final private Handler handler = new Handler();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The track to play on a fresh launch, taken from the "AutoPlayTrack" extra; -1 means none.
	 * Whichever of onServiceConnected or refreshTrackList runs with both a playlist and a service
	 * consumes it and resets it to -1, so it plays at most once.
	 */
	private int autoPlayTrackIndex = -1;
	private boolean activityRetained;
	
	// Media controls
	private AudioService audioService;
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Runs on each bind. It refreshes the controls, then gives the service this activity's
        // list when the service has none, or adopts the service's instance when both hold the same
        // list, so that current index and player state are shared objects.
        public void onServiceConnected(ComponentName comp, IBinder service) {
        	audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // If the service is paused on this list, the elapsed time starts blinking at once
            // rather than waiting for the next STATE_CHANGED broadcast.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            	if (blinker != null) blinker.start();
            }

            if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					// Update adapter
					final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A pending autoplay index wins over playOnConnect, which would play track 0. Both
				// flags are cleared here so refreshTrackList cannot play again on the same launch.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					playOnConnect = false;
				}
				else {
					if (playOnConnect) {
						playTrack(0);
						playOnConnect = false;
					}
				}
            }

        }

		// Only the flag is cleared; audioService keeps its last reference until onDestroy sets it
		// to null.
		public void onServiceDisconnected(ComponentName comp) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
	private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName comp, IBinder service) {
        	audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.preload("audio_cache.dat");
            audioCacheService.switchTo("Radio252381_cache.dat");
        }

		public void onServiceDisconnected(ComponentName comp) {
            cacheBound = false;
            serviceHelper = null;
        }
    };
    /**
     * Each tick flips the time label between visible and invisible. The blinker starts when
     * playback pauses on this list, and it stops on Preparing, Playing, Stopped and in onStop,
     * which also restore the label to visible where a time view exists.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
        	if (timeCurrentView != null) {
        		timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
           		blinkVisible = !blinkVisible;
        	}
        }
    });
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

	// Other private members
	private TrackInfoLoader serviceHelper;

	/**
	 * Refreshes the elapsed time once a second. A position of -1 means the service has none and
	 * shows "0:00". The runnable re-posts itself only while the service reports playing, so the
	 * ticking ends by itself after a pause or stop. updatePlaybackUi removes any queued tick
	 * before posting, so only one chain runs at a time.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					}
					else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
    
    //==================================================================================================
    // Private methods
    //==================================================================================================
    
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		
		return result;
	}
	
	/**
	 * Joins title and tags into one line, then wraps it in the listening_to string. Examples:
	 * title "Song", artist "A", album "LP" gives "Song (A, LP)"; title "Song" with only year
	 * "1999" gives "Song (1999)"; no tags gives just "Song". A remote item gets a space and its
	 * uri appended. With no title the bare uri is used, and with neither the empty string is
	 * passed to the format.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String result = "";
		
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					if (hasArtist) {
						title += " (" + artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					}
					else  {
						if (hasAlbum) {
							title += " (" + album;
							if (hasYear) {
								title += ", " + year;
							}
						}
						else if (hasYear) {
							title += " (" + year;
						}
					}
					title += ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				result = title;
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					result = item.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, result);
	}
	
	/**
	 * One listener serves both OK and Cancel, and callers switch on the button value. The separate
	 * cancel listener covers back presses and taps outside the dialog, which call neither button.
	 */
	private void showConfirmDialog(String msg,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this);

		builder.setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Stores the pending request before showing the dialog so that onActivityResult, on request
	 * code 50, can resume it after the system write-settings screen. Declining or cancelling
	 * resets both pending fields to -1, which is what marks no request pending.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								settingsIntent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
								startActivityForResult(settingsIntent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
	}

	/**
	 * Request codes 1, 2 and 3 stand for ringtone, notification and alarm, and the same number
	 * doubles as the permission request code so that onRequestPermissionsResult can switch on it.
	 * Without storage permission the method asks for it, first showing a rationale dialog when the
	 * platform suggests one. With the permission it sets the sound at once and clears the pending
	 * fields.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio252381.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										permissionRequestCode = -1;
										permissionTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
							}
						}
				);
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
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

			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * The view is looked up lazily and cached; onStop does not drop this reference, unlike
	 * trackTitleView.
	 */
	private void setTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}
	
	/**
	 * statusText is stored even when the view is missing, so the title survives rotation through
	 * onSaveInstanceState.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * The playlist cursor moves first, so the list handed to the service already points at the
	 * chosen track. The item comes from the adapter, so nothing is sent when there is no adapter
	 * or no service, though the cursor has still moved.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter == null ? null : (AudioItem)adapter.getItem(position);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the cached title view makes updatePlaybackUi, which sets the title only
			// when this reference is null, read the service's new now-playing text.
			trackTitleView = null;
			// If the service is not bound yet, the same play intent is used to bind, and
			// onServiceConnected then refreshes the UI.
			if (!serviceBound) {
		        serviceStarting = true;
		        bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}
	
	/**
	 * Clears the pending task and item first so a later rotation does not restore the progress
	 * dialog. The work is posted to the handler, which was created with the activity, so the
	 * dialog calls run on the main thread whatever thread the listener used.
	 */
	private void showTrackInfo(final AudioItem item, final StreamStats metadata) {
        m_trackInfoTask = null;
        m_trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
				    // Remove the progress dialog
					removeDialog(3);

					String crlf = System.getProperty("line.separator");
					// Stats count as real only when they are not the shared empty instance; the
					// comparison is by reference. With stats, the stream's current song follows
					// the item title after a blank line, and the stats text lists status,
					// listeners, peak, max and bitrate on separate lines.
					if (metadata != null && metadata != StreamStats.empty()) {
						infoTitle = (metadata.getSongTitle().length() > 0) ? (item.title + crlf + crlf + metadata.getSongTitle()) : item.title;
						infoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf +
										getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + crlf +
										getString(R.string.metadata_peak_listeners, metadata.peakListeners) + crlf +
										getString(R.string.metadata_max_listeners, metadata.maxListeners) + crlf +
										getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else {
						infoTitle = item.title;
						infoShoutcast = "";
					}

					// Tag fields are blanked because stream stats carry none, so onPrepareDialog
					// hides the artist, album and year sections.
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;

				    // Display the results
					trackInfoScrollY = 0;
					showingTrackInfo = true;
				    showDialog(2);

				    differsFromLastBadHtml(item.uri);
                }
            });
        }
	}

	// Adopts the new playlist in the service, keeping the playing item as current when the lists match
	private void syncServicePlaylist(Playlist target) {
		if (audioService != null && target != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service already holds the activity's current list object, no index
				// matching is needed. The receivers have already set that field to target before
				// calling this.
				if (!servicePlaylist.equals(playlist)) {
					// A list that is not the same as target is left in the service untouched and
					// the method returns without handing target over.
					if (!servicePlaylist.isSamePlaylist(target)) {
						return;
					}
					// The service's own index is trusted only when its item matches the item
					// playing now. Otherwise target is searched by item and then by uri. Example:
					// the playing station sits at index 4 in the old list but at index 2 after a
					// reload, so indexOf gives 2 and target's cursor moves there.
					int matchIndex = servicePlaylist.getCurrentIndex();
					if (matchIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(matchIndex), audioService.getCurrentItem())) {
						AudioItem tempItem = audioService.getCurrentItem();
						if (tempItem != null) {
							matchIndex = target.indexOf(tempItem);
							if (matchIndex == -1) {
								matchIndex = target.indexOfUri(tempItem.uri);
							}
						}
						else {
							matchIndex = -1;
						}
					}
					if (target.isValidIndex(matchIndex)) {
						target.setCurrentIndex(matchIndex);
					}
				}
				// Copying the service state lets the rows show playing or paused on the new list
				// object.
				target.playerState = audioService.getState();
			}
			audioService.setPlaylist(target);
			audioService.playerType = 3;
		}
	}

	/**
	 * The playlist travels through a static holder on the manager, not inside the intent, so
	 * setCurrentPlaylist must run before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252381.PlaylistManager.action.SAVE", null, this, Radio252381_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252381_playlist.json");
		Radio252381_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when no file young
	 * enough exists, and in that case the receiver calls expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252381.PlaylistManager.action.LOAD", null, this, Radio252381_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252381_playlist.json");
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Builds an empty list shell that carries the current shuffle mode with repeat off and parks
	 * it in the manager's static holder. The intent passes the four resource array ids from which
	 * the manager fills the list, then saves it to the same JSON file. The refresh spinner stops
	 * on PLAYLIST_EXPANDED or on an ERROR broadcast with status ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252381.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio252381_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Radio252381/radio_playlist_40";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = this.getClass().getName();
		Playlist expandedPlaylist = builder.build();
		Radio252381_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252381_track_files);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252381_track_titles);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252381_track_descriptions);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252381_track_types);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252381_playlist.json");
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	// Returns true if the given text differs from the last bad HTML
	private boolean differsFromLastBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Pause is shown only when it is asked for and the service holds this list. Example: while
	 * another screen's list is playing, this screen keeps showing the play button.
	 */
	private void updatePlayPauseButtons(boolean showPause) {
		boolean showingPause = showPause && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showingPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showingPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False whenever the service is unbound or the activity has no list, which turns most UI
	 * updates into no-ops.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}
	
	/**
	 * Scrolls to the row stored under "listIndex" in the activity's own preferences, or to row 0
	 * if none was stored.
	 */
	private void restoreListScrollPosition() {
		int lastPosition = 0;
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			lastPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(lastPosition);
			}
		}
	}
	
	/**
	 * Stores the first fully visible row. NO_POSITION, for example when no row is fully visible,
	 * is stored as row 0. Player state and current track are written too, and commit writes at
	 * once before the activity pauses.
	 */
	private void saveListPosition() {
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
	 * The first call creates the adapter with this activity as item-click and context-menu
	 * listener; later calls only swap the playlist in. Either way the saved scroll row is
	 * restored.
	 */
	private void refreshTrackList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252381));
		}
		else {
			PlaylistAdapter ad = (PlaylistAdapter)recyclerView.getAdapter();
			if (ad != null) {
				ad.setPlaylist(playlist);
			}
		}
		restoreListScrollPosition();
		if (playlist != null &&
			audioService != null)
		{
			// A pending track is played only if the service is stopped right now, or is paused on
			// a different list. Otherwise it is dropped; both pending flags are cleared either
			// way, so this runs once.
			if (autoPlayTrackIndex >= 0) {
				Playlist serviceList = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSamePlaylist(serviceList);
				if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				playOnConnect = false;
			}
			else {
				if (playOnConnect) {
					Playlist serviceList = audioService.getPlaylist();
					boolean samePlaylist = playlist.isSamePlaylist(serviceList);
					if (audioService.isStopped() ||
							(audioService.isPaused() && !samePlaylist))
					{
						playTrack(0);
					}
					playOnConnect = false;
				}
			}
		}
	}

	/**
	 * Precedence: the activity's list, then the service's mode, then SEQUENTIAL. The list wins
	 * even when its own mode field is null.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode result = null;
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			}
			else if (audioService != null) {
				result = audioService.getShuffleMode();
			}
			else  {
				// Default
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Sets the mode on both the activity's and the service's list and persists it. The options
	 * menu passes a null message, so it shows no toast, while the shuffle button passes text.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode newMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
		}
		Playlist servicePlaylist = audioService == null ? null : audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Same pattern as setPlaylistMode, but the service is told through setRepeatMode rather than
	 * by a field on its list.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Does nothing unless the service holds this list, so a connection made while another list
	 * plays leaves the controls alone.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
				int pos = audioService.getPosition();
				setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					// Removing before posting keeps only one progressUpdater chain alive when this
					// runs repeatedly, for example on each Playing broadcast.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				setTimeText("0:00");
			}
			
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
		
	/**
	 * Only the three RingtoneManager types are valid; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		int labelResource;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: labelResource = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: labelResource = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: labelResource = R.string.alarm_sound; break;
			default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return getString(labelResource);
	}
	
	/**
	 * Defaults to true when no TelephonyManager is available. PHONE_TYPE_NONE gives false, which
	 * hides the ringtone menu entry and makes setRingtone refuse the ringtone type.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		
		return result;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Checks in order: mounted external storage, a playlist, a valid index, not a live stream, and
	 * telephony for the ringtone type. Each failure shows a long toast. On success
	 * SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else {
						// Notification and alarm sounds pass here even without telephony; only the
						// ringtone type needs a phone.
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * One Toast is reused, so quick repeated messages replace its text instead of queuing up.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Radio252381.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	//==================================================================================================
	// Public Activity overrides
	//==================================================================================================
    
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			Intent intent = null;
			boolean postEvent = false;
			boolean handled = false;
			// Play hands this activity's list to the service and starts it at the list's current
			// index, or at 0 with no list. Only this button marks the click as handled, so only it
			// reaches the analytics calls.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
					handled = true;
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				}
			}
			else if (viewId == R.id.prev) {
				// When the service plays another list, prev and next only move this list's cursor
				// and redraw the rows, without starting playback.
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode newMode;
				String newModeText;
				// Any mode other than SEQUENTIAL, including null, toggles to SEQUENTIAL.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					newMode = Playlist.ShuffleMode.SHUFFLE;
					newModeText = getString(R.string.audio_shuffle_is_on);
				}
				else {
					newMode = Playlist.ShuffleMode.SEQUENTIAL;
					newModeText = getString(R.string.audio_shuffle_is_off);
				}

				setPlaylistMode(newMode, newModeText);
			}
			else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode newRepeatMode;
				String newModeText;
				// A missing list or mode counts as OFF. The cycle is OFF, then ONE_TRACK, then
				// ALL_TRACKS, then back to OFF, and each step shows its toast.
				Playlist.RepeatMode currentRepeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (currentRepeatMode) {
					case OFF:
						newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
						newModeText = getString(R.string.repeating_current_song);
						setRepeatMode(newRepeatMode, newModeText);
						break;
					case ONE_TRACK:
						newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
						newModeText = getString(R.string.repeating_all_songs);
						setRepeatMode(newRepeatMode, newModeText);
						break;
					case ALL_TRACKS:
						newRepeatMode = Playlist.RepeatMode.OFF;
						newModeText = getString(R.string.repeat_is_off);
						setRepeatMode(newRepeatMode, newModeText);
						break;
					default:
						break;
				}
			}
			// At most one service intent is built per click and sent here; pause, stop, prev and
			// next send theirs without setting postEvent.
			if (intent != null) {
				startService(intent);
				postEvent = handled;
			}
			if (postEvent) {
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
	}
	
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each item's id is the track position and its group id is the action, which
		// onContextItemSelected decodes. The groups are 6 info, 1 ringtone (only with telephony),
		// 2 notification, 3 alarm and 4 share.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (canSetRingtone && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotificationSound) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarmSound) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean handled = false;
		boolean postEvent = false;

		// An item id of -1 is not one of these row items, so it goes straight to super.
		int position = menuItem.getItemId();
		if (position != -1) {
			handled = true;
			int group = menuItem.getGroupId();
			switch (group) {
				// Storing the item before showDialog(3) matters because onPrepareDialog for dialog
				// 3 reads m_trackInfoItem to choose and start the fetch.
				case 6:
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							m_trackInfoItem = item;
							showDialog(3);
						}
					}
					break;
				case 1:
					if (canSetRingtone) {
						// Without write-settings access the request first detours through the
						// system settings screen and resumes in onActivityResult; otherwise it
						// goes straight to the storage permission step.
						if (canWriteSettings()) {
							setRingtoneWithPermission(1, position);
						}
						else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				case 2:
					if (canSetNotificationSound) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, position);
						}
						else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				case 3:
					if (canSetAlarmSound) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3, position);
						}
						else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				case 4:
					if (canShare) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem item = playlist.getItem(position);
							if (item != null) {
								String shareText = buildNowPlayingText(item);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultAccentColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item.uri);
							}
							else {
								Intent intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", item.uri);
								intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							audioCacheService.cancelDownload(item.uri);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							if (item.isDownloadable() && !item.type.isLiveStream()) {
								// Each PendingIntent gets a fresh request code. With flags 0 and
								// an equal intent, which extras do not affect,
								// PendingIntent.getService would return an earlier PendingIntent
								// with its old extras, so a second track would play the first
								// one's index.
								int nextRequestCode = RequestCodes.next();
								Playlist tempPlaylist = playlist;
								String title = item.title;
								Intent currentIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this, AudioService.class);
								currentIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", position);
								currentIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
								if (tempPlaylist != null) {
									currentIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", tempPlaylist.id);
								}
								currentIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", Radio252381_PlaylistManager.getPrefix());
								if (title != null && !title.isEmpty()) {
									currentIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);
								}
								Intent playlistLoadIntent = Radio252381_PlaylistManager.createLoadIntent(this, "Radio252381_playlist.json");
								// A second PendingIntent wraps the manager's load intent for the
								// JSON file and is passed along in the play intent.
								currentIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

								PendingIntent pendingIntent = PendingIntent.getService(this, nextRequestCode, currentIntent, 0);
								if (pendingIntent != null) {
									if (audioCacheService != null) {
										audioCacheService.startDownload(item.uri, false, true, pendingIntent);
									}
									else {
										Intent intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", item.uri);
										intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
										intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(intent);
									}
									postEvent = true;
								}
								else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							if (audioCacheService != null) {
								audioCacheService.delete(item.uri);
							}
							else {
								Intent intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", item.uri);
								startService(intent);
							}
						}
					}
					break;
				// Groups 14 and 15 both simply play the row and count for analytics.
				case 14:
				case 15:
					playTrack(position);
					postEvent = true;
					break;
				// Pause (16) and stop (17) act only when the row is the current track of the list
				// the service is playing; otherwise they do nothing.
				case 16:
					if (audioService != null && playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
						boolean isCurrentTrack = isSamePlaylist && playlist.isCurrentIndex(position);
						if (isCurrentTrack) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean isCurrentTrack = false;
						Playlist servicePlaylist = audioService.getPlaylist();
						boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
						if (isSamePlaylist) {
							isCurrentTrack = playlist.isCurrentIndex(position);
						}
						if (isCurrentTrack) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				// Stops playback if this row is current, and in every case with a cache service
				// sets the row's cached size to 0. The list is redrawn only if something changed.
				case 18:
					if (audioService != null && playlist != null) {
						boolean isCurrentTrack = false;
						Playlist servicePlaylist = audioService.getPlaylist();
						boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
						boolean changedState = false;
						if (isSamePlaylist) {
							isCurrentTrack = playlist.isCurrentIndex(position);
						}
						if (isCurrentTrack) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null) audioCacheService.setSize(playlist.getUri(position), 0);
							changedState = true;
						}
						else {
							if (audioCacheService != null) {
								audioCacheService.setSize(playlist.getUri(position), 0);
								changedState = true;
							}
						}
						if (changedState) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				default: handled = false; break;
			}
		}
		// Unknown groups reset handled to false and fall back to super. The analytics calls run
		// only for groups 11, 14 and 15.
		if (!handled) {
			handled = super.onContextItemSelected(menuItem);
		}
		if (handled && postEvent) {
			getEventName();
			getActivityTitleForAnalytics();
		}
		return handled;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	m_broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio252381_activity_title);
		// The controls layout is inflated into the stub before the buttons are looked up, because
		// play, pause and stop live in that inflated layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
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
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (defaultAccentColor == -1) {
			defaultAccentColor = AppInfo.getAccentColor(this);
		}
		
    	boolean restoredMetadataDialog = false;
		// Restores the track info fields and flags. A saved m_trackInfoItem means a fetch was
		// running, and that affects the load age chosen below.
		if (savedInstanceState != null) {
			m_trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (m_trackInfoItem != null) {
				restoredMetadataDialog = true;
			}
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
		}
		Intent intent = getIntent();
	    // Autoplay is read only on a fresh start, so recreating after rotation does not start the
	    // track again.
	    if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		playOnConnect = false;
		// When no load is running yet, an expandable list is loaded from its file and a fixed one
		// is built from resources at once. The max age is 0 while track info is being restored and
		// otherwise 86,400,000 ms, which is 24 hours.
		if (!Radio252381_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio252381_track_types, R.array.Radio252381_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				boolean restoringTrackInfo = showingTrackInfo || restoredMetadataDialog;
				loadPlaylist(restoringTrackInfo ? 0 : 86400000L);

			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Radio252381/radio_playlist_40";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
								R.array.Radio252381_track_files,
								R.array.Radio252381_track_titles,
								R.array.Radio252381_track_descriptions,
								R.array.Radio252381_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = this.getClass().getName();
				playlist = resourceBuilder.build();
				refreshTrackList();
			}
		}
		else {
			// A load from an earlier instance is still running, so the result arrives by
			// broadcast. Here only the flags are recomputed on a fresh start and the spinner is
			// resumed if an expansion is in progress.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio252381_track_types, R.array.Radio252381_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio252381_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Show the content ad banner
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyToolbarColor use the toolbar theme's text colour until
		// onToolbarSwatchReady supplies one.
		applyToolbarColor(-1);
    }

	@Override
	public void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);

		// Bind to Service
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null. onStop unregisters
		// it and nulls the field, so the two must stay paired to avoid double registration.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				m_broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				m_broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252381.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev542436.app514676.Radio252381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev542436.app514676.Radio252381.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev542436.app514676.Radio252381.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev542436.app514676.Radio252381.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				m_broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// This may do nothing before the connection arrives; onServiceConnected calls it again
		// once bound.
		updatePlaybackUi();
	}
	
	@Override
	public void onStop() {
		super.onStop();

		// An expandable list is saved on every stop unless the manager is already saving.
		if (playlistExpandable && !Radio252381_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
    		cacheSyncTask.cancel(true);
    		cacheSyncTask = null;
    	}
		if (blinker != null) {
			blinker.stop();
		}

		// Unbind to service
		if (serviceBound) {
			unbindService(playbackConnection);
	        serviceBound = false;
	        serviceStarting = false;
		}

		// Unregister BroadcastReceivers
		if (audioServiceReceiver != null) {
			m_broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			m_broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			m_broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Queued progress ticks are removed, and the cached title view is dropped so the next
		// updatePlaybackUi writes the current title again.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
        // widgets
    	trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share action is pinned to the toolbar with its icon; otherwise it is removed.
		if (m_showShareAction) {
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
		// The refresh item is remembered so startRefreshProgress can expand its action view, and a
		// spinner deferred before the menu existed is started now.
		if (needRefreshAction) {
			m_refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			m_refreshMenuItem = null;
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
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId) {
			// The shuffle entries leave handled false, so super.onOptionsItemSelected still runs
			// for them.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}

				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share:
				String shareText = "";
				Playlist currentP = null;
				// Prefers the service's now-playing text, plus the uri for a remote item. If the
				// service has no current track, or is not bound, the text is built from this
				// activity's current item instead. An empty result falls back to the app name.
				if (audioService != null) {
					if (audioService.hasCurrentTrack()) {
						String currentTitle = audioService.getNowPlayingText();
						if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
							shareText = getString(R.string.listening_to, currentTitle);
						}
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null && currentItem.isRemote()) {
							if (shareText.length() > 0) {
								shareText += " ";
							}
							shareText += currentItem.uri;
						}
					}
					else {
						currentP = playlist;
					}
				}
				else {
					currentP = playlist;
				}

				if (currentP != null) {
					if (currentP != null && currentP.getCurrentIndex() != -1) {
						shareText = buildNowPlayingText(currentP.getCurrentItem());
					}
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultAccentColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;

				break;
			case R.id.refresh:
				// The visible row is saved before the list is replaced, so the refreshTrackList
				// that follows the expansion restores the same position.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Saving the item with a fetch still in progress lets onCreate know to load the list with
		// a zero max age after recreation.
		if (m_trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", m_trackInfoItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live only while the details dialog is shown; otherwise the key
		// is absent and onCreate reads the default 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	} 

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists reload after a restart: EXPANDED status triggers a fresh
		// expansion, SAVED status a load with the 24-hour max age, and any other status does
		// nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio252381_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if  (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		
		saveListPosition();

		// Set to true in onRetainCustomNonConfigurationInstance and cleared on every pause.
		activityRetained = false;
	}

	@Override 
	public void onDestroy() {
		// The fetch is cancelled before the activity goes away, so its listener has no task left
		// to finish into a destroyed activity.
		if (m_trackInfoTask != null) {
		    m_trackInfoTask.cancel(true);
		    m_trackInfoTask = null;
		}
		m_trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		// Show the content ad banner
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		activityRetained = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void startRefreshProgress() {
		// Without a menu item yet the start is deferred through startProgressWhenReady, which
		// onCreateOptionsMenu reads.
		if (m_refreshMenuItem != null) {
			MenuItemCompat.expandActionView(m_refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			// Started once the refresh action exists
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshProgress() {
		if (m_refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(m_refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	//==================================================================================================
    // Protected and Private methods
	//==================================================================================================

	private void applyToolbarColor(int color) {
		// -1 picks the toolbar theme's text colour, keeping the old colour when the theme
		// attribute does not resolve. The accent colour is derived from the same theme with
		// currentColor as fallback. Play, pause and stop are tinted with SRC_IN, and the title and
		// time texts are recoloured.
		if (color == -1) {
			// Use the toolbar theme's primary color
			int flagTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (flagTheme != 0) {
				currentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, flagTheme));
			}
		}
		else {
			currentColor = color;
		}

		toolbarAccentColor = currentColor;
		int flagTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (flagTheme != 0) {
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, flagTheme), currentColor);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(currentColor);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(currentColor);
		}

		ImageView stopButton = (ImageView)findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor) {
		// -1 means the swatch has no primary colour, and the background is then left as it is. A
		// text colour of -1 makes applyToolbarColor fall back to the theme.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		
		applyToolbarColor(textColor);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled on each show from the info fields. Each section's heading, divider
		// and text are shown together when its text is non-empty and hidden together otherwise.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
			     TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			     if (textView != null) {
					 // An empty or missing title shows the track_has_no_title text instead.
					 String displayTitle = infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title);
			         textView.setText(displayTitle);
			     }
			     View heading = trackInfoView.findViewById(R.id.artist_heading);
			     View line = trackInfoView.findViewById(R.id.artist_line);
			     textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			     if (infoArtist != null && infoArtist.length() > 0) {
			    	 if (heading != null) heading.setVisibility(View.VISIBLE);
			    	 if (line != null) line.setVisibility(View.VISIBLE);
					 if (textView != null) {
						 textView.setText(infoArtist);
						 textView.setVisibility(View.VISIBLE);
					 }
			     }
			     else {
                     if (heading != null) heading.setVisibility(View.GONE);
                     if (line != null) line.setVisibility(View.GONE);
                     if (textView != null) textView.setVisibility(View.GONE);
                 }

			     heading = trackInfoView.findViewById(R.id.album_heading);
			     line = trackInfoView.findViewById(R.id.album_line);
			     textView = (TextView)trackInfoView.findViewById(R.id.album_text);
			     if (infoAlbum != null && infoAlbum.length() > 0) {
			    	 if (heading != null) heading.setVisibility(View.VISIBLE);
			    	 if (line != null) line.setVisibility(View.VISIBLE);
					 if (textView != null) {
						 textView.setText(infoAlbum);
						 textView.setVisibility(View.VISIBLE);
					 }
			     }
			     else {
                     if (heading != null) heading.setVisibility(View.GONE);
                     if (line != null) line.setVisibility(View.GONE);
                     if (textView != null) textView.setVisibility(View.GONE);
                 }

			     heading = trackInfoView.findViewById(R.id.year_heading);
			     line = trackInfoView.findViewById(R.id.year_line);
			     textView = (TextView)trackInfoView.findViewById(R.id.year_text);
			     if (infoYear != null && infoYear.length() > 0) {
			    	 if (heading != null) heading.setVisibility(View.VISIBLE);
			    	 if (line != null) line.setVisibility(View.VISIBLE);
					 if (textView != null) {
						 textView.setText(infoYear);
						 textView.setVisibility(View.VISIBLE);
					 }
			     }
			     else {
                     if (heading != null) heading.setVisibility(View.GONE);
                     if (line != null) line.setVisibility(View.GONE);
                     if (textView != null) textView.setVisibility(View.GONE);
                 }

			     heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			     line = trackInfoView.findViewById(R.id.shoutcast_line);
			     textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			     if (infoShoutcast != null && infoShoutcast.length() > 0) {
			    	 if (heading != null) heading.setVisibility(View.VISIBLE);
			    	 if (line != null) line.setVisibility(View.VISIBLE);
					 if (textView != null) {
						 textView.setText(infoShoutcast);
						 textView.setVisibility(View.VISIBLE);
					 }
			     }
			     else {
                     if (heading != null) heading.setVisibility(View.GONE);
                     if (line != null) line.setVisibility(View.GONE);
                     if (textView != null) textView.setVisibility(View.GONE);
                 }

			     heading = trackInfoView.findViewById(R.id.description_heading);
			     line = trackInfoView.findViewById(R.id.description_line);
			     textView = (TextView)trackInfoView.findViewById(R.id.description_text);
			     if (infoDescription != null && infoDescription.length() > 0) {
			    	 if (heading != null) heading.setVisibility(View.VISIBLE);
			    	 if (line != null) line.setVisibility(View.VISIBLE);
					 if (textView != null) {
						 textView.setText(infoDescription);
						 textView.setVisibility(View.VISIBLE);

						 final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						 if (scrollView != null) {
							 // The scroll is posted so it runs after layout; scrolling a view that
							 // has not been measured yet would have nothing to scroll.
							 scrollView.post(new Runnable() {
								 public void run() {
									 scrollView.scrollTo(0, trackInfoScrollY);
								 }
							 });
						 }
					 }
			     }
			     else {
                     if (heading != null) heading.setVisibility(View.GONE);
                     if (line != null) line.setVisibility(View.GONE);
                     if (textView != null) textView.setVisibility(View.GONE);
                 }
		    }
		}
		else if (id == 3) {
			// Dialog 3 starts the fetch that matches the item: a live stream uses StreamInfoTask2
			// unless its uri failed before, an asset uses AssetInfoTask, and anything else uses
			// StreamInfoTask. The listener then replaces this dialog with dialog 2 or with an
			// error toast.
			final AudioItem tempItem = m_trackInfoItem;
			if (tempItem != null) {
				// A stream already in lastBadHtml skips the network and shows the details dialog
				// with empty stats.
				if (tempItem.type.isLiveStream()) {
					if (differsFromLastBadHtml(tempItem.uri)) {
						m_trackInfoItem = tempItem;
						StreamInfoListener listener = new StreamInfoListener(Radio252381.this, tempItem);
						StreamInfoTask2 streamTask = new StreamInfoTask2(listener);
						m_trackInfoTask = streamTask;
						streamTask.execute(new String[] {tempItem.uri});
					}
					else {
						showTrackInfo(tempItem, StreamStats.empty());
					}
				}
				else {
					m_trackInfoItem = tempItem;
					StreamInfoListener listener = new StreamInfoListener(Radio252381.this, tempItem);
					if (tempItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						m_trackInfoTask = assetTask;
						try {
							String filePath = tempItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Assets live under the playlist folder when one is set. Example:
							// folder "radio" and uri "a.mp3" open "radio/a.mp3"; an empty or null
							// folder opens the uri as given.
							if (folder != null && !"".equals(folder)) {
								filePath = folder + "/" + filePath;
							}
							AssetFileDescriptor fd = getAssets().openFd(filePath);
							assetTask.execute(new AssetFileDescriptor[] {fd});
						}
						catch (IOException e) {
							// If the asset cannot be opened, the pending state is cleared and the
							// details dialog is still shown, with the item's own title and
							// description.
							e.printStackTrace();
							m_trackInfoTask = null;
						    m_trackInfoItem = null;
						    if (handler != null) {
						        handler.post(new Runnable() {
						            public void run() {
										// Remove this dialog
						            	removeDialog(3);

						            	showTrackInfo(tempItem, StreamStats.empty());
						            }
						        });
						    }
						}
					}
					else {
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						m_trackInfoTask = streamTask;
						streamTask.execute(new String[] {tempItem.uri});
					}
				}
			}
			else {
				// With no item to fetch, the progress dialog is closed and the current status text
				// is toasted, or no_current_track when there is none.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(3);
                                
							String curTitle = getString(R.string.no_current_track);
							if (statusText != null && !statusText.isEmpty()) {
								curTitle = statusText;
							}
							showToast(curTitle);
						}
					});
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 3: {
				// An indeterminate progress dialog; cancelling it stops the running fetch and
				// removes the dialog so the next request creates a new one.
				ProgressDialog dlg = new ProgressDialog(this);
				dlg.setMessage(this.getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dlg) {
						if (m_trackInfoTask != null) {
							m_trackInfoTask.cancel(true);
							m_trackInfoTask = null;
							m_trackInfoItem = null;
							removeDialog(3);
						}
					}
				});

				return dlg;
			}
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// onPrepareDialog looks up its views through trackInfoView, so this inflation must
				// come first; the framework creates a dialog before preparing it.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				Dialog dlg = builder.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Clearing the flag on OK or cancel keeps a later rotation from
								// reopening the details dialog.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dlg) {
							showingTrackInfo = false;
						}
						})
						.create();
				return dlg;
			}
			default: {
				return super.onCreateDialog(id);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Code 50 is the return from the write-settings screen. Permission is re-checked with
			// canWriteSettings, and a still pending request goes on to the storage step; without
			// permission the pending request is dropped.
			case 50:
				if (canWriteSettings()) {
					if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
						setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
					}
				}
				else {
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
			default: break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Codes 1 to 3 match those used by setRingtoneWithPermission. The track index comes from
		// the pending field, which is cleared after every result, including codes handed to super.
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	//==================================================================================================
	// Internal classes
	//==================================================================================================
    
	 public class AudioServiceReceiver extends BroadcastReceiver {
		 
		 @Override
		 public void onReceive(Context context, Intent intent) {
			 boolean handled = false;
			 String action = intent.getAction();
			 // Every broadcast is ignored unless the service is playing this activity's list, so
			 // another screen's playback leaves these controls untouched.
			 boolean playingThisPlaylist = isPlayingThisPlaylist();
			 if (playingThisPlaylist) {
				 if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action)) {
					 handled = true;
					 String stateStr = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
					 intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);

					 // The STATE extra must be a PlaybackState name; valueOf throws on null or on
					 // an unknown name.
					 AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
					 switch (state) {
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
						case Playing:
							updatePlaybackUi();
							updatePlayPauseButtons(true);
							if (blinker != null && timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							break;
						// Paused starts the blinking time; Preparing, Playing and Stopped stop it
						// and make the time visible again.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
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

							// On stop the title is cleared unless it already shows the no_track
							// text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}

							break;
						default: break;
					 }
					 
					 // Any state change redraws all rows so each row's state indicator follows
					 // playback.
					 RecyclerView.Adapter adapter = recyclerView.getAdapter();
					 if (adapter != null) {
						 adapter.notifyDataSetChanged();
					 }
				 }
				 else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action)) {
					 handled = true;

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
					 handled = true;
					 String nowPlayingText = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
					 // An empty text becomes no_track. A real text that arrives while stopped is
					 // blanked if a title other than no_track is showing, which matches the
					 // clearing on Stopped.
					 if (nowPlayingText == null || nowPlayingText.length() == 0) {
						 nowPlayingText = getString(R.string.no_track);
					 }
					 else {
						 if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
							 if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								 nowPlayingText = "";
							 }
						 }
					 }
					 setTrackTitle(nowPlayingText);
				 }
				 else if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action)) {
					 handled = true;
				 }
				 else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action)) {
					 handled = true;
					 String errorMessage = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
					 if (errorMessage != null) {
						 setTrackTitle(errorMessage);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
		 
		 @Override
		 public void onReceive(Context context, Intent intent) {
			 String action = intent.getAction();

			 if ("com.mivorio.dev542436.app514676.Radio252381.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				 // updateService is worked out before playlist is replaced below, so it asks whether the
				 // service was empty or held the old list. Moving it after the assignment would
				 // compare the new list with itself.
				 boolean updateService = (audioService != null &&
						 		   (audioService.getPlaylist() == null ||
						 		    audioService.getPlaylist().isSamePlaylist(playlist)));
				// Repeat and shuffle modes are read from the old list before it is replaced, then
				// copied onto the new one, so a reload does not reset them.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				 // The loaded list comes from the manager's static holder, not from the broadcast.
				 Playlist tempPlaylist = Radio252381_PlaylistManager.getCurrentPlaylist();
				 if (tempPlaylist != null) {
					 playlist = tempPlaylist;
					 playlist.repeatMode = repeatMode;
					 playlist.shuffleMode = shuffleMode;
					 syncServicePlaylist(playlist);

					 refreshTrackList();
					 // Saving right after a load writes the list back with the carried-over modes.
					 savePlaylist();
					 if (updateService) {
						 audioService.setPlaylist(playlist);
						 audioService.playerType = 3;
					 }
					 updatePlaybackUi();
					 // As in onServiceConnected, a paused service on this list restarts the
					 // blinking time.
					 if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						 if (blinker != null) blinker.start();
					 }
				 }
			 }
			 else if ("com.mivorio.dev542436.app514676.Radio252381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				 // No saved file young enough was found, so the list is rebuilt from resources.
				 expandPlaylist();
			 }
			 else if ("com.mivorio.dev542436.app514676.Radio252381.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				 // As for PLAYLIST_LOADED, updateService must be computed before playlist changes, so it
				 // reflects the service's list compared with the one being replaced.
				 boolean updateService = (audioService != null &&
						 (audioService.getPlaylist() == null ||
						  audioService.getPlaylist().isSamePlaylist(playlist)));

				 Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				 Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				 Playlist tempPlaylist = Radio252381_PlaylistManager.getCurrentPlaylist();
				 if (tempPlaylist != null) {
					 playlist = tempPlaylist;
					 playlist.repeatMode = repeatMode;
					 playlist.shuffleMode = shuffleMode;
					 syncServicePlaylist(playlist);

					 refreshTrackList();
					 if (updateService) {
						 audioService.setPlaylist(playlist);
						 audioService.playerType = 3;
					 }
				 }

				 // The spinner stops after every expansion broadcast, even when the holder
				 // returned no list.
				 stopRefreshProgress();
			 }
			 else if ("com.mivorio.dev542436.app514676.Radio252381.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			 }
			 else if ("com.mivorio.dev542436.app514676.Radio252381.PlaylistManager.broadcast.ERROR".equals(action)) {
				 String statusName = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
				 if (statusName != null) {
					 // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING has an
					 // effect, stopping the spinner.
					 PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
					 switch (playlistStatus) {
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
     * onStop cancels and clears this task.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Reconciles each playlist row's cache entry with the files on disk and with live playback on
     * a background thread, and returns whether any entry changed; onPostExecute then redraws the
     * rows.
     */
    final class CacheSyncTask extends AsyncTask {
    	Radio252381 activity;
    	
	    @Override
	    protected final void onCancelled() {
	    }
	    
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean dataChanged = false;
			
			if (activity.playlist != null && activity.audioCacheService != null) {
    			boolean cachingAllowed = CacheSettings.isCacheEnabled();
    			boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another list is playing, AudioItem.empty() stands in for the current
					// item, and isCurrent is only acted on together with samePlaylist anyway.
					AudioItem item = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int count = activity.playlist.size();
	    			for (int i = 0; i < count; i++) {
	    				if (isCancelled()) {
	    					break;
	    				}
	    				
	    				AudioItem audioItem = activity.playlist.getItem(i);
	    				if (audioItem != null) {
	    					String audioUri = audioItem.uri;
	    					boolean isCurrent = audioItem.isSameAs(item);
	        				if (activity.audioCacheService.hasEntry(audioUri)) {
	        					CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
		        				// A cached entry whose file is gone, or whose caching is switched
		        				// off, loses its cached flag. A DOWNLOADED entry gets the flag if
		        				// its file exists and is otherwise reset to NONE, and either
		        				// outcome counts as a change.
		        				if (cacheItem.cached) {
		        					// See if file still exists
		        					boolean fileExists = (cachingAllowed &&
		        										  activity.audioCacheService != null &&
		        										  cacheItem.fileName != null &&
		        										  cacheItem.fileName.length() > 0 &&
		        										  new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
		        					if (!fileExists) {
		        						activity.audioCacheService.setFlag(audioUri, false);
		        						dataChanged = true;
		        					}
		        				}
		        				else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
		        					boolean fileExists = (cachingAllowed &&
												  activity.audioCacheService != null &&
												  cacheItem.fileName != null &&
												  cacheItem.fileName.length() > 0 &&
												  new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
		        					if (fileExists) {
		        						activity.audioCacheService.setFlag(audioUri, true);
		        					}
		        					else {
		        						activity.audioCacheService.setState(audioUri, CacheItem.CacheState.NONE);
		        					}
									dataChanged = true;
		        				}

	        					CacheItem.CacheState state = cacheItem.state;
		        				// Queued downloads are retried only while auto-download is enabled
		        				// and the item is a downloadable non-live track.
		        				if (autoDownload && state == CacheItem.CacheState.QUEUED) {
	        						// Try to download it again
	        						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
	        							activity.audioCacheService.download(audioItem.uri);
	        						}
	        					}
	        					else if (state == CacheItem.CacheState.PLAYING ||
	                                	 state == CacheItem.CacheState.STREAMING)
	        					{
	        						// A PLAYING or STREAMING state left on any row that is not the
	        						// service's current track is reset to STOPPED.
	        						boolean canUpdate = !samePlaylist || !isCurrent;
	        						if (canUpdate) {
	        							activity.audioCacheService.setState(audioUri, CacheItem.CacheState.STOPPED);
										dataChanged = true;
	        						}
	        					}
		        			}
	        				
	        				// Update the current item state
	        				if (samePlaylist && isCurrent) {
	        					// The current row takes STREAMING or PLAYING from the live service
	        					// while playing, or PAUSED while paused. In other states it is
	        					// left as is.
	        					if (activity.audioService.isPlaying()) {
									CacheItem.CacheState newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
	        						activity.audioCacheService.setState(audioUri, newState);
									dataChanged = true;
	        					}
	        					else if (activity.audioService.isPaused()) {
	        						activity.audioCacheService.setState(audioUri, CacheItem.CacheState.PAUSED);
									dataChanged = true;
	        					}
	        				}
	    				}
	    			}
				}
				else {
					// Without the audio service no item is playing
	    			int count = activity.playlist.size();
	    			// Same file checks as above, without any playback state updates.
	    			for (int i = 0; i < count; i++) {
	    				if (isCancelled()) {
	    					break;
	    				}
	    				
	    				AudioItem audioItem = activity.playlist.getItem(i);
	    				if (audioItem != null) {
	    					String audioUri = audioItem.uri;
	        				if (activity.audioCacheService.hasEntry(audioUri)) {
	        					CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
		        				if (cacheItem.cached) {
		        					// See if file still exists
		        					boolean fileExists = (cachingAllowed &&
		        										  activity.audioCacheService != null &&
		        										  cacheItem.fileName != null &&
		        										  cacheItem.fileName.length() > 0 &&
		        										  new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
		        					if (!fileExists) {
		        						activity.audioCacheService.setFlag(audioUri, false);
										dataChanged = true;
		        					}
		        				}
		        				else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
		        					// See if file still exists
		        					boolean fileExists = (cachingAllowed &&
		        										  activity.audioCacheService != null &&
		        										  cacheItem.fileName != null &&
		        										  cacheItem.fileName.length() > 0 &&
		        										  new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
									dataChanged = true;
		        					if (fileExists) {
		        						activity.audioCacheService.setFlag(audioUri, true);
		        					}
		        					else {
		        						activity.audioCacheService.setState(audioUri, CacheItem.CacheState.NONE);
		        					}
		        				}
		        			}
	    				}
	    			}
				}
			}
			else if (activity.playlist != null) {
				if (activity.audioCacheService != null) {
				}
			}
			
			return Boolean.valueOf(dataChanged);
		}

		@Override
		protected final void onPostExecute(Object changedObject) {
			Boolean changed = (Boolean)changedObject;
			// A cancelled task never touches the UI, even if it found changes.
			if (!isCancelled() && changed.booleanValue()) {
				// Update the UI
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
    }

	// Stats and tag listener of the track-info tasks (one object serves all three tasks).
	static final class StreamInfoListener implements StreamInfoTask2.DownloadListener2, TrackInfoListener {
		final Radio252381 owner;
		final AudioItem item;

		StreamInfoListener(final Radio252381 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public void onStreamStats(StreamStats ss) {
			// showTrackInfo posts its work to the activity's handler, so this callback may arrive
			// on any thread.
			this.owner.showTrackInfo(this.item, ss);
		}

		@Override
		public void onError(String uri, int code) {
			// Only codes -3 and -1 keep the uri in lastBadHtml; any other code leaves it unchanged.
			if (code == StreamInfoTask2.ERROR_PARSE || code == StreamInfoTask2.ERROR_IO) {
				this.owner.lastBadHtml = uri;
			}
			owner.m_trackInfoTask = null;
			owner.m_trackInfoItem = null;
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onTrackInfo(TrackInfo trackInfo) {
			// Clears the pending fetch and closes the progress dialog before filling the fields. A
			// null TrackInfo leaves artist, album and year blank, so those sections are hidden in
			// the details dialog.
			owner.m_trackInfoTask = null;
			owner.m_trackInfoItem = null;
			owner.removeDialog(3);
			owner.infoTitle = item.title;
			if (trackInfo != null) {
				owner.infoArtist = trackInfo.artist;
				owner.infoAlbum = trackInfo.album;
				owner.infoYear = trackInfo.year;
			} else {
				String empty = "";
				owner.infoArtist = empty;
				owner.infoAlbum = empty;
				owner.infoYear = empty;
			}
			owner.infoShoutcast = "";
			owner.infoDescription = item.description;
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}
	}
}
