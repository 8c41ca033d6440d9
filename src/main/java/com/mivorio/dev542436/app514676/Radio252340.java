/*
 * An Android activity that shows a radio playlist in a RecyclerView and drives playback through a
 * bound AudioService, with play, pause, stop, previous and next controls, shuffle and repeat
 * toggles, sharing, per-track context actions and a track info dialog. onCreate either builds the
 * playlist directly from resource arrays or asks Radio252340_PlaylistManager to load or expand it;
 * PlaylistManagerReceiver then installs the result, syncs it into the service and refreshes the
 * list. onStart binds the service and registers three local broadcast receivers, and onStop undoes
 * both, so UI updates arrive only while the activity is started. Playback state reaches the UI
 * through AudioServiceReceiver broadcasts plus a one-second progressUpdater poll, and the elapsed
 * time blinks while paused. Ringtone, notification and alarm actions pass through a WRITE_SETTINGS
 * step and then a storage permission step, carrying the request in pendingRequestCode and
 * pendingRequestValue.
 */
package com.mivorio.dev542436.app514676;

import android.support.v4.content.ContextCompat;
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
 * Passes itself to PlaylistAdapter as both the item click listener and the context menu listener,
 * so row clicks arrive in onItemClick and context menu requests in onCreateItemContextMenu.
 */
public class Radio252340 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * -1 means not resolved yet; onCreate replaces it with the app's accent colour, and the value
     * is then passed along whenever the app name is fetched for share text.
     */
    int appColor = -1;
    
    /**
     * Request kept across permission prompts: the code is 1 for ringtone, 2 for notification or 3
     * for alarm, the same numbers as the context menu groups and the storage permission request
     * codes, and the value is the playlist index. -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
	private int pendingRequestValue = -1;
	
	/**
	 * Refreshed from PodcastPreferences on each onStart; STREAM is only the value before the first
	 * onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Set only by audioServiceConnection and cleared in onDestroy; because binding is
	 * asynchronous, code throughout checks it for null before use.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	/**
	 * Single Toast reused by showToast, created on first use so later messages only change its
	 * text.
	 */
	private Toast toast = null;
	private LocalBroadcastManager localBroadcastManager;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	
	// UI widgets and status items
	private int themeColor = 0xdfffffff;
	private int toolbarTextColor = 0xdfffffff;
	private int toolbarColor;
	/**
	 * serviceBinding marks a bindService call in flight so onStart and playTrack do not bind a
	 * second time; serviceBound turns true once the connection arrives. onStop clears both after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound = false;
	/**
	 * True when the track resources must be expanded by the PlaylistManager rather than built in
	 * place; it is saved with the instance state and gates the refresh action, the save in onStop
	 * and the reload in onRestart.
	 */
	private boolean playlistExpandable = false;
	/**
	 * Each of these flags gates one context menu entry and its handler in onContextItemSelected;
	 * with these initial values only the share entry and track info are offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;
	/**
	 * Set while the activity hands over a retained instance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Phase of the pause blink: the value that the next blink tick will apply to the elapsed time
	 * view.
	 */
	private boolean timeVisible = false;
	/**
	 * Last text handed to setTrackTitle, kept even when the title view is missing so it can be
	 * saved and put back after a restart.
	 */
	private String statusText;
	/**
	 * Created with the activity on the main thread, so runnables posted from fetch callbacks run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private LinearLayoutManager layoutManager;
	/**
	 * Vertical scroll offset of the track info dialog; written in onSaveInstanceState and applied
	 * again in onPrepareDialog.
	 */
	int trackInfoScrollY;
	boolean showingTrackInfo;
	/**
	 * The track info fields are filled by showTrackInfo and read by onPrepareDialog; they are
	 * saved in the instance state so the dialog can be refilled after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; a non-null value restored in onCreate makes the playlist
	 * reload with a zero max age.
	 */
	AudioItem pendingTrack;
	/**
	 * Fetch task currently running, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose stats fetch failed with an IO or parse error; that stream
	 * then shows its info without stats instead of being fetched again.
	 */
	volatile String lastBadHtml;
	/**
	 * Set when the refresh spinner is requested before the options menu exists;
	 * onCreateOptionsMenu starts the spinner once the menu item is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
	 */
	private boolean needRefreshAction;
	private int screenRotation = -1;
	/**
	 * Refresh item whose action view is expanded to act as a spinner; null before the menu is
	 * built or when refresh is removed.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * When set and no specific track is requested, track 0 is played once both the playlist and
	 * the service are ready.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
	 * onServiceConnected and refreshList first sees both playlist and service consumes it.
	 */
	private int autoPlayTrack = -1;

	// RecyclerView stuff
	protected RecyclerView recyclerView;

	private TrackInfoLoader cacheClient;
	/**
	 * Cache reconciliation task, cancelled in onStop.
	 */
	private SyncCacheTask cacheSyncTask;

	/**
	 * Inflated content of the track info dialog, kept so onPrepareDialog and onSaveInstanceState
	 * can reach its views.
	 */
	private View trackInfoView;

	private static boolean enabled_ = true;
    /**
     * Shared by all instances and consulted by isParentReachable.
     */
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

	// Blinks the elapsed time while playback is paused
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		// Runs on each tick of the blink timer.
		@Override
		public final void run() {
			// Does nothing until the elapsed time view has been looked up, so early ticks are
			// harmless.
			if (timeCurrentView != null) {
				if (timeVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				// The flag flips after it is applied, so the view alternates: with timeVisible
				// false the tick hides the view and sets it true, and the next tick shows it
				// again.
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Runs on every completed bind, including the rebind after each onStart, since onStop always
	 * unbinds.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The service object comes out of the binder's serviceRef; the code below allows it to
			// be null.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			
			// Refreshes title, time and buttons first; updatePlaybackUi returns at once unless the
			// service plays this activity's playlist.
			updatePlaybackUi();
			
			// If the service was left paused on this playlist, the blink stopped by onStop starts
			// again here.
			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					startTimeBlink();
				}
			}
			
			// Hand the playlist to the service, or take over the one it is already playing
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// When the service already plays the same list, the activity adopts the service's
				// instance, so the current index and state shown are the ones the service uses; an
				// absent or empty service playlist is replaced by ours instead.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// Auto-play fires here only when the playlist was ready before the service
				// connected; otherwise refreshList does it. Both paths reset the flags so it
				// happens once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Same binder pattern as the audio service connection, yielding the cache service.
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			
			// Loads the shared cache file first and then switches the service to this screen's own
			// cache file.
			audioCacheService.preload("audio_cache.dat");
			audioCacheService.switchTo("Radio252340_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// cacheClient is dropped with the connection so nothing keeps using a stale cache
			// client.
			cacheBound = false;
			cacheClient = null;
		}
	};

    /**
     * Builds share text for one item: the title, then any of album, artist and year in parentheses
     * joined by commas, then the uri for remote items; without a title only the uri is used.
     * Example: title "Song", no album, artist "Band", year "1999" on a remote item gives "Song
     * (Band, 1999)", a space and the uri, and that string fills the listening_to resource.
     */
    private String buildListeningText(AudioItem audioItem) {
        String listeningTo = "";
        if (audioItem != null) {
            String audioTitle = audioItem.title;
            if (audioTitle != null && audioTitle.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                
                boolean validAlbum = album != null && album.length() > 0;
                boolean validArtist = artist != null && artist.length() > 0;
                boolean validYear = year != null && year.length() > 0;
                boolean validDetails = validAlbum || validArtist || validYear;
                
                // The parentheses are added only if at least one detail is non-empty, so a title
                // with no details stays bare.
                if (validDetails) {
                    audioTitle += " (";
                    if (validAlbum) {
                        audioTitle += album;
                        if (validArtist) {
                            audioTitle += ", " + artist;
                        }
                        if (validYear) {
                            audioTitle += ", " + year;
                        }
                    } else if (validArtist) {
                        audioTitle += artist;
                        if (validYear) {
                            audioTitle += ", " + year;
                        }
                    } else if (validYear) {
                        audioTitle += year;
                    }
                    
                    audioTitle += ")";
                }
                
                // Remote items also carry their address, so the receiver of the shared text can
                // open the stream.
                if (audioItem.isRemote()) {
                    if (audioTitle.length() > 0) {
                        audioTitle += " ";
                    }
                    
                    audioTitle += audioItem.uri;
                }
                
                listeningTo = audioTitle;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    listeningTo = audioItem.uri;
                }
            }
        }
        
        // The result is wrapped in listening_to even when the item gave nothing, so a null item
        // yields that resource around an empty string.
        listeningTo = getString(R.string.listening_to, listeningTo);
        return listeningTo;
    }
	
	/**
	 * Stores the request first, so the rationale dialog or onRequestPermissionsResult can finish
	 * it later. Without storage permission it asks and returns; the request code passed is the
	 * ringtone type code itself, which onRequestPermissionsResult maps back to a RingtoneManager
	 * type.
	 */
	private void setRingtoneWithPermission(int ringtoneTypeId, int realIndex) {
        pendingRequestCode = ringtoneTypeId;
        pendingRequestValue = realIndex;
        	
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
            	// this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
            	String explanation = getString(R.string.file_save_permission_request);
            	DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                            	// Uses the stored code, which equals ringtoneTypeId as long as
                            	// nothing has reset the pending request in between.
                            	ActivityCompat.requestPermissions(Radio252340.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            // Cancel, or any other button, drops the pending request so a later
                            // permission result does nothing.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            	pendingRequestCode = -1;
                            	pendingRequestValue = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                	@Override
                	public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                };
                showConfirmDialog(explanation, clickListener, cancelListener);
            } else {
            	ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneTypeId);
                // app-defined int constant. The callback method gets the
                // result of the request.
            }
            
            // The ringtone is set only after the permission result arrives, not here.
            return;
        }
        
        // With permission held, the code maps to a RingtoneManager type; codes outside 1 to 3 do
        // nothing, and the pending request is cleared in both cases.
        switch (ringtoneTypeId) {
        	case 1:
	        	setRingtoneOfType(realIndex, RingtoneManager.TYPE_RINGTONE);
	        	break;
        	case 2:
        		setRingtoneOfType(realIndex, RingtoneManager.TYPE_NOTIFICATION);
        		break;
        	case 3:
        		setRingtoneOfType(realIndex, RingtoneManager.TYPE_ALARM);
        		break;
        	default:
        		break;
        }
        
        pendingRequestCode = -1;
        pendingRequestValue = -1;
	}
	
	/**
	 * Asks the PlaylistManager service to load the saved playlist file with the given maximum age;
	 * callers pass 0 or 86400000 (one day in milliseconds). The answer comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
    	Intent service = new Intent("com.mivorio.dev542436.app514676.Radio252340.PlaylistManager.action.LOAD", null, this, Radio252340_PlaylistManager.class);
    	service.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252340_playlist.json");
    	service.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    	startService(service);
	}

	/**
	 * True when the uri is non-null and differs from the last stream whose stats fetch failed; a
	 * null uri counts as not new, so it is never fetched.
	 */
	private boolean isNewBadHtml(String newHtml) {
		return (newHtml != null && !newHtml.equals(lastBadHtml));	
	}
	
	private void showTrackInfo(final AudioItem trackItem, final TrackInfo info) {
		// Only stream fetches return StreamStats; asset and file info arrive as plain TrackInfo
		// and give null here.
		final StreamStats streamStats = info instanceof StreamStats ? (StreamStats) info : null;
		// Task bookkeeping is cleared at once, while the dialog work is posted to the handler so
		// it runs on the UI thread.
		trackInfoTask = null;
		pendingTrack = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Null stats, or the shared empty instance (compared by identity), show only
					// the item title and leave the stats section empty so it is hidden.
					if (streamStats == null || streamStats == StreamStats.empty()) {
						trackInfoTitle = trackItem.title;
						trackInfoShoutcast = "";
					} else {
						String lineSeparator = System.getProperty("line.separator");
						trackInfoTitle = trackItem.title;
						String insertedTitle = streamStats.getSongTitle();
						// The stream's current song goes under the title after a blank line: title
						// "Radio A" with song "Tune" becomes "Radio A", two line separators, then
						// "Tune".
						if (insertedTitle.length() > 0) {
							trackInfoTitle += lineSeparator + lineSeparator + insertedTitle;
						}
						
						// Five lines: online or offline by a non-zero status, current and unique
						// listeners, peak, maximum and bitrate.
						trackInfoShoutcast = 
								getString(streamStats.status != 0 ? 
										R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
								getString(R.string.metadata_current_listeners, streamStats.currentListeners, streamStats.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, streamStats.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, streamStats.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, streamStats.bitrate);
					}
					
					// Album, artist and year come from a file's tags; a stream has none, so
					// onPrepareDialog hides those three sections.
					trackInfoAlbum = info != null ? info.album : "";
					// A null info leaves album, artist and year empty, which hides those sections.
					trackInfoArtist = info != null ? info.artist : "";
					trackInfoYear = info != null ? info.year : "";
					
					trackInfoDescription = trackItem.description;
					// A fresh dialog starts scrolled to the top; only a restored dialog keeps an
					// offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// All fields are set before showDialog, because onPrepareDialog reads them
					// while showing.
					showDialog(DIALOG_SHOW_TRACK_INFO);
					isNewBadHtml(trackItem.uri);
				}
			});
		}
	}

	/**
	 * The mode goes onto both our playlist and the service's one, which may be a different object,
	 * and is stored in preferences under PREF_PLAYLIST_MODE by enum name; an empty or null toast
	 * text shows nothing.
	 */
	private final void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist oldPlaylist = null;
		if (audioService != null) {
			oldPlaylist = audioService.getPlaylist(); 
		}
		if (oldPlaylist != null) {
			oldPlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The service takes the mode through its setter rather than a field, then our playlist and the
	 * preferences follow, as with the shuffle mode.
	 */
	private final void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OK and Cancel share one click listener that tells them apart by its which argument; a back
	 * press or touch outside the dialog reaches cancelListener instead.
	 */
	private final void showConfirmDialog(String dialogText, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
        new AlertDialog.Builder(this)
        .setMessage(dialogText)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
	}
	
	/**
	 * Pause shows and play hides only when playing and the service plays this playlist, so
	 * playback of another list leaves play visible here. The buttons are looked up lazily and
	 * cached.
	 */
	private final void updatePlayPauseButtons(boolean playing) {
		boolean playingPlaylist = playing && isPlayingPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Ids for the legacy showDialog, removeDialog and onPrepareDialog calls.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Preference keys inside the file opened by getPrefs.
	 */
	final static String PREF_REPEAT_MODE = "REPEAT_MODE";
	final static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	
	/**
	 * Empty or null text is ignored so the last message is not replaced by a blank one.
	 */
	private final void showToast(String text) {
		if (text == null || text.length() <= 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}
	
	/**
	 * -1 means take the text colour from the toolbar theme; if that theme attribute is missing the
	 * previous themeColor stays. toolbarTextColor then becomes the theme's accent derived from
	 * that colour, or the colour itself without a toolbar theme. The controls are tinted with
	 * SRC_IN, so only their shapes take the colour.
	 */
	private final void applyThemeColor(int themeColor) {
		int toolbarTheme = 0;
		
		if (themeColor == -1) {
			toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
				themeColor = ThemeUtils.getTextColor(themedContext);
				this.themeColor = themeColor;
			}
		} else {
			this.themeColor = themeColor;
		}
		
		toolbarTextColor = this.themeColor;
		
		// Looked up again because the first lookup runs only in the -1 branch.
		toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
			toolbarTextColor = ThemeUtils.getAccentColor(themedContext, this.themeColor);
		}

		ImageView icon = (ImageView)findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}
		
		icon = (ImageView)findViewById(R.id.stop);
		if (icon != null) {
			icon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
	 * and a phone radio for ringtones; each failure shows a long toast naming the sound type and
	 * stops. Otherwise SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private final void setRingtoneOfType(int realIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
        	String externalNotMounted = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, externalNotMounted, Toast.LENGTH_LONG).show();
			return;
        }
        
        if (playlist != null) {
            
            AudioItem item = null;
            if (playlist.isValidIndex(realIndex)) {
		    	item = playlist.getItem(realIndex);
		    }
            
            if (item != null) {
            	if (item.type.isLiveStream()) {
		    		// Cannot set ringtone for streaming item
		    		String liveNotSupported = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
		    		Toast.makeText(this, liveNotSupported, Toast.LENGTH_LONG).show();
		    		return;
		    	}
            	
            	boolean isPhoneAvailable = isPhoneAvailable();
            	// Notification and alarm sounds pass whatever the phone state; only TYPE_RINGTONE
            	// needs a telephony device.
            	boolean contextPhoneOk = ringtoneType != RingtoneManager.TYPE_RINGTONE || isPhoneAvailable;
            	if (!contextPhoneOk) {
            		// Cannot set ringtone for audio item if phone is not available
            		final int msgId = R.string.unable_to_set_ringtone_on_wifi;
		    		Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
		    		return;
            	}
	    		
	    		Intent service = new Intent(this, SetRingtoneService.class);
	    		service.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", item);
	    		service.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	    		service.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
	    		startService(service);
            } else {
		    	String itemNotFound = getString(R.string.error_could_not_get_selected_item);
		    	Toast.makeText(this, itemNotFound, Toast.LENGTH_LONG).show();
            }
        } else {
        	String noPlaylist = getString(R.string.error_no_playlist);
        	Toast.makeText(this, noPlaylist, Toast.LENGTH_LONG).show();
        }
	}
	
	/**
	 * Looks the view up on first use and again after onStop clears the other cached views; nothing
	 * happens if the layout lacks it.
	 */
	private final void setTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}
	
	/**
	 * Marks the index current in our playlist first; only if the adapter has an item there and the
	 * service is bound does it hand the playlist to the service and start a play intent carrying
	 * the index.
	 */
	private final void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
		AudioItem currentItem = null;
		if (recyclerAdapter != null) {
			currentItem = (AudioItem)((PlaylistAdapter)recyclerAdapter).getItem(index);
		}
		boolean updateOk = currentItem != null;
		
		// startService keeps playback going beyond the binding; when not yet bound, the same
		// intent is also used to bind.
		if (updateOk && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			
			Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			service.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", index);
			startService(service);
			
			// Cleared so updatePlaybackUi looks it up again and sets the now-playing text, since
			// it sets the title only when this view is null.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(service, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}
	
	/**
	 * statusText is stored even when the view is missing, so it can be saved and restored.
	 */
	private final void setTrackTitle(String trackTitle) {
		this.statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}	
	}
	
	/**
	 * Turns a RingtoneManager type into its display name for toasts; every caller passes one of
	 * the three types, and any other value throws IllegalArgumentException.
	 */
	private final String getRingtoneTypeName(int ringtoneType) {
		int strId;

		switch (ringtoneType) {
        	case RingtoneManager.TYPE_RINGTONE:
        		strId = R.string.ringtone;
        		break;
        	case RingtoneManager.TYPE_NOTIFICATION:
        		strId = R.string.notification_sound;
        		break;
        	case RingtoneManager.TYPE_ALARM:
        		strId = R.string.alarm_sound;
        		break;
        	default:
        		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
        return getString(strId); 
	}
	
	/**
	 * Yields "radio_event".
	 */
	private static final String getEventKey() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Stops only when the view exists, and leaves the time visible so a blink cannot end on a
	 * hidden phase.
	 */
	private void stopTimeBlink() {
		if (blinkController != null && timeCurrentView != null) {
			blinkController.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startTimeBlink() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	/**
	 * The seek bar is looked up lazily like the other views; the time text resets even if the bar
	 * is missing.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	// Hands a loaded playlist to the service, keeping the playing track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens until the service is bound. If the service's playlist is not equal to
		// ours, it must be the same list as the loaded one or the method returns; the playing
		// track's index is then carried into the new list.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// Example: the service is on index 3, but the item at 3 is no longer the one
					// playing, so the playing item is searched in the new list, first by item and
					// then by uri; if neither finds it, the index stays -1 and the new list keeps
					// its own current index.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							index = newPlaylist.indexOf(playingItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(playingItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied so the new list reflects whether the service is
				// playing or paused.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Request code 50 is the write settings screen opened by requestWriteSettingsPermission; the
	 * result code is ignored and the permission checked directly. If granted, the stored request
	 * moves on to the storage permission step; if not, it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			// The permission has been requested
			boolean permissionGranted = canWriteSettings();
			if (permissionGranted) {
				if (pendingRequestCode != -1 && pendingRequestValue != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingRequestValue);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestValue = -1;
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
	 * Handles the transport buttons and the shuffle and repeat indicators, matching by view id.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		
		int id = view.getId();
	    if (id == R.id.play) {
	    	// Play hands our playlist to the service and plays its current index, or 0 without a
	    	// playlist.
	    	if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				service.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
				service.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
				startService(service);
		        getEventKey();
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
	    	// Previous and next go to the service only when it plays this playlist; otherwise they
	    	// just move the selection in our playlist and redraw the rows.
	    	if (isPlayingPlaylist()) {
		    	startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
	    	} else {
	    		if (playlist != null) {
	    			playlist.previous();

	    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    			if (adapter != null) {
	    				adapter.notifyDataSetChanged();
	    			}
	    		} else {
		        	String playlistError = getString(R.string.error_no_playlist);
		        	Toast.makeText(this, playlistError, Toast.LENGTH_LONG).show();
	    		}
	    	}
	    } else if (id == R.id.next) {
	    	if (isPlayingPlaylist()) {
		    	startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
	    	} else {
	    		if (playlist != null) {
	    			playlist.next(Playlist.AdvanceMode.MANUAL);
	    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    			if (adapter != null) {
	    				adapter.notifyDataSetChanged();
	    			}
	    		} else {
		        	String playlistError = getString(R.string.error_no_playlist);
		        	Toast.makeText(this, playlistError, Toast.LENGTH_LONG).show();
	    		}
	    	}
	    } else {
			// Indicator clicks
		    if (id == R.id.indicator_shuffle) {
		        // Toggle play mode
		        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
		        	// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL,
		        	// including null, switches to SEQUENTIAL.
		        	setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
		        } else {
		        	setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		        }
		    } else if (id == R.id.indicator_repeat) {
		        // Toggle repeat mode
		        Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
		        
		        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a null mode treated
		        // as OFF.
		        switch (repeatMode) {
		        case OFF:
			        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
			        break;
		        case ONE_TRACK:
		        	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
		        	return;
		        case ALL_TRACKS:
			        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
			        break;
		        default:
		        	break;
		        }
		    }
	    }
	}
	
	/**
	 * Registered with LocalBroadcastManager from onStart to onStop; ignores every broadcast while
	 * the service plays some other playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Playback button UI needs updated
			String intentAction = intent.getAction();
			
			if (!isPlayingPlaylist()) {
				return;
			}
			
			if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(intentAction)) {
				String stateString = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
				intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
				
				// The STATE extra must hold a PlaybackState constant name, because valueOf throws
				// on anything else.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
				switch (playbackState) {
				// Preparing shows the new title, the pause button and a zeroed position.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);
					
					stopTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				// Stopped resets progress and shows play; the title is blanked unless it already
				// reads no_track.
				case Stopped:
					resetProgress();
					
					updatePlayPauseButtons(false);
					
					stopTimeBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// Playing refreshes title and time and restarts the progress poll through
				// updatePlaybackUi.
				case Playing:
					updatePlaybackUi();
					
					updatePlayPauseButtons(true);
					
					stopTimeBlink();
					break;
				// Paused shows play and starts blinking the elapsed time.
				case Paused:
					updatePlayPauseButtons(false);
					startTimeBlink();
					break;
				default:
					break;
				}

				// Every state change redraws the rows so their state matches the service.
				RecyclerView.Adapter adapter  = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(intentAction)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				// An empty text becomes no_track; while the service is stopped, a new text is
				// replaced by blank unless the current title already reads no_track, matching the
				// Stopped case.
				String statusText = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
				if (statusText == null || statusText.length() == 0) {
					statusText = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (Radio252340.this.statusText != null && !Radio252340.this.statusText.equals(getString(R.string.no_track))) {
							statusText = "";
						}
					}
				}
				
				setTrackTitle(statusText);
			} else if (!"com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(intentAction)
					&& "com.mivorio.dev542436.app514676.broadcast.ERROR".equals(intentAction)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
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
			
			if (!"com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * Receives PlaylistManager broadcasts for this screen on the UI thread, between onStart and
	 * onStop.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean syncPlaylists = true;
			
			if ("com.mivorio.dev542436.app514676.Radio252340.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Service has loaded a playlist
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					syncPlaylists = false;
				}
				// Repeat and shuffle keep the current list's modes (getRepeatModeDefault, getPlaylistMode).
				Playlist.RepeatMode oldRepeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode oldPlaylistMode = getPlaylistMode();
				// Both getters read the playlist field, so they run before it is replaced; without
				// an old playlist repeat falls back to OFF and shuffle to the service's mode or
				// SEQUENTIAL.
				Playlist loadedPlaylist = Radio252340_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Saved repeat and shuffle will still be available
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldPlaylistMode;
					
					// Order: sync the service, refresh the adapter (which may start pending
					// auto-play), then save the list to its file.
					syncServicePlaylist(playlist);
					
					refreshList();
					
					savePlaylist();
					
					if (syncPlaylists) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					updatePlaybackUi();
					
					// A paused service on this list gets the blink back, as after a rebind.
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
			} else if ("com.mivorio.dev542436.app514676.Radio252340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the list is built again from the resources.
				expandPlaylist();
			} else if ("com.mivorio.dev542436.app514676.Radio252340.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a loaded playlist, but without saving, since expandPlaylist
				// asks the manager to save after expanding.
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					syncPlaylists = false;
				}
				Playlist.RepeatMode oldRepeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode oldPlaylistMode = getPlaylistMode();
				Playlist expandedPlaylist = Radio252340_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					// Saved repeat and shuffle will still be available
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldPlaylistMode;
					
					syncServicePlaylist(playlist);
					
					refreshList();
					
					if (syncPlaylists) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				
				// Runs even when no playlist came back, so the spinner always stops on this
				// broadcast.
				stopRefreshProgress();
			} else if ("com.mivorio.dev542436.app514676.Radio252340.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING stops
					// the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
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

	private void expandPlaylist() {
		// Seeds the manager with a playlist built from name and modes only, then asks it to expand
		// the four track resource arrays, save the result to the JSON file and broadcast
		// PLAYLIST_EXPANDED; the spinner runs until that broadcast or an ERROR_EXPANDING.
		Intent service = new Intent("com.mivorio.dev542436.app514676.Radio252340.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio252340_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio252340/radio_playlist_2";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		// Repeat starts OFF here; the receiver puts the previous repeat and shuffle modes back
		// when the expanded list arrives.
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Playlist expandPlaylist = expander.build();
		Radio252340_PlaylistManager.setCurrentPlaylist(expandPlaylist);

		service.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252340_track_files);
		service.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252340_track_titles);
		service.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252340_track_descriptions);
		service.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252340_track_types);
		service.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252340_playlist.json");
		service.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(service);

		startRefreshProgress();
	}

	private android.content.SharedPreferences getPrefs() {
		// Private preference file shared under one fixed name, separate from the activity's own
		// getPreferences file.
		return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// Falls back in order to our playlist's mode, the service's mode, then SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	private Playlist.RepeatMode getRepeatModeDefault() {
		// A missing playlist or a null mode both count as OFF.
		return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}	
	
	/**
	 * Creates the adapter on first call and later swaps its playlist, restores the saved scroll
	 * position, then runs pending auto-play.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252340));
		} else {
			adapter = recyclerView.getAdapter();
			if (adapter != null) {
				((PlaylistAdapter)adapter).setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		// Auto-play starts only when the service is stopped, or paused on another list, so
		// playback already running is not interrupted. Both flags clear whether or not a track
		// started, so each request is tried once.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
			
				autoPlayTrack = -1;
			} else if (!pendingAutoPlay) {
				return;
			} else {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}

			pendingAutoPlay = false;
		}
	}

	private static final String KEY_LVPOS = "listIndex";
	
	/**
	 * Reads the activity's own preferences and scrolls to the saved first row, or the top when
	 * nothing was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstPos = prefs.getInt(KEY_LVPOS, 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(firstPos);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, along with the
	 * playlist's player state and current index.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPos == RecyclerView.NO_POSITION) {
				firstPos = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(KEY_LVPOS, firstPos);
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
	 * True only with a bound service whose playlist is the same list as ours.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from Android M; earlier versions have no such runtime
		// grant and count as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		
		return true;
	}

	private boolean isPhoneAvailable() {
    	// A missing TelephonyManager counts as available; only PHONE_TYPE_NONE counts as having no
    	// phone.
    	TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}	
	
	private static boolean isExternalStorageMounted() {
		// Ringtone files need mounted external storage.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	/**
	 * Expands the refresh item's action view as a spinner; before the menu exists the request is
	 * remembered for onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}
	
	/**
	 * Clears the deferred request too, so a later menu build does not restart a finished spinner.
	 */
	private void stopRefreshProgress() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		this.startProgressWhenReady = false;
	}
	

	private void updatePlaybackUi() {
		// Does nothing unless the service plays this playlist.
		boolean actionOk = audioService != null && isPlayingPlaylist();
		
		if (!actionOk) {
			return;
		}
		
		if (audioService.hasCurrentTrack()) {
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			
			// A position of -1 means unknown and shows 0:00.
			int seekPosition = audioService.getPosition();
			if (seekPosition != -1) {
				setTimeText(TimeFormatter.format(seekPosition));
			} else {
				setTimeText("0:00");
			}
			
			// While playing, the progress poll is removed before being posted so repeated calls
			// leave one pending poll.
			if (audioService.isPlaying()) {
				if (timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		} else {
			setTimeText("0:00");
		}
		updatePlayPauseButtons(audioService.isPlaying());
	}
	
	/**
	 * Polls the service once a second, updating bar and time, and reposts itself only while the
	 * service reports playing, so the poll ends on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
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
	
	/**
	 * Reconciles the cache service's entries with the playlist in the background and redraws the
	 * list in onPostExecute if anything changed. For each item with an entry, a cached flag whose
	 * file is gone is cleared, and a DOWNLOADED state is promoted to cached when the file exists
	 * or reset to NONE. With the audio service bound it also starts queued downloads when
	 * auto-download is on, marks PLAYING or STREAMING entries STOPPED once they stop playing, and
	 * sets the playing item's state.
	 */
	final class SyncCacheTask extends AsyncTask {
		Radio252340 activity;
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean needsRefresh = (Boolean)result;
			// A cancelled task leaves the list untouched.
			if (!isCancelled()) {
				if (needsRefresh) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean needsRefresh = false;
			
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				
				if (activity.audioService != null) {
					boolean activityPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingCacheItem = activityPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int size = activity.playlist.size();
					
					for (int i = 0; i < size; i++) {
						// Checked per item so cancelling from onStop ends the loop early.
						if (isCancelled()) {
							break;
						}
						
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemKey = item.uri; 
							
							boolean isPlayingItem = item.isSameAs(playingCacheItem);
							
							if (activity.audioCacheService.hasEntry(itemKey)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(itemKey); 
								
								if (cacheItem.cached) {
									// The file counts only when caching is enabled, the name is
									// non-empty and the file is on disk.
									boolean fileExists = cacheEnabled && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
									if (!fileExists) {
										activity.audioCacheService.setFlag(itemKey, false);
										needsRefresh = true;
									}
								} else {
									CacheItem.CacheState cacheState = cacheItem.state;
									if (cacheState == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = cacheEnabled && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
										if (fileExists) {
											activity.audioCacheService.setFlag(itemKey, true);
										} else {
											activity.audioCacheService.setState(itemKey, CacheItem.CacheState.NONE);
										}
										needsRefresh = true;
									}
								}
								
								CacheItem.CacheState cacheState = cacheItem.state; 
								// Queued items download only with auto-download on, and only if
								// downloadable and not a live stream.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									boolean downloadable = item.isDownloadable() && !(item.type.isLiveStream());
									if (downloadable) {
										activity.audioCacheService.download(item.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									boolean nowStopped = !activityPlaying || !isPlayingItem;
									if (nowStopped) {
										activity.audioCacheService.setState(itemKey, CacheItem.CacheState.STOPPED);
										needsRefresh = true;
									}
								}
							}
							
							// The playing item takes STREAMING or PLAYING while playing and PAUSED
							// while paused.
							if (activityPlaying && isPlayingItem) {
								if (activity.audioService.isPlaying()) {
									CacheItem.CacheState newCacheState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
									activity.audioCacheService.setState(itemKey, newCacheState);
									needsRefresh = true;
								} else if (activity.audioService.isPaused()) {
									CacheItem.CacheState newCacheState = CacheItem.CacheState.PAUSED;
									activity.audioCacheService.setState(itemKey, newCacheState);
									needsRefresh = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the file checks run; playback states are
					// left alone.
					int size = activity.playlist.size();
					
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemKey = item.uri; 
							
							if (activity.audioCacheService.hasEntry(itemKey)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(itemKey); 
								
								if (cacheItem.cached) {
									boolean fileExists = cacheEnabled && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
									if (!fileExists) {
										activity.audioCacheService.setFlag(itemKey, false);
										needsRefresh = true;
									}
								} else {
									CacheItem.CacheState cacheState = cacheItem.state;
									if (cacheState == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = cacheEnabled && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
										if (fileExists) {
											activity.audioCacheService.setFlag(itemKey, true);
										} else {
											activity.audioCacheService.setState(itemKey, CacheItem.CacheState.NONE);
										}
										needsRefresh = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			} 
			
			return needsRefresh;
		}

		@Override
		protected final void onCancelled() {
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio252340_activity_title);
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
		// Parent activity class names come from a string array resource.
		int arrayId = R.array.activity_000_classes;
		return getResources().getStringArray(arrayId);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		// Uses the shared static checker with the "material" key.
		return reachabilityChecker.isReachable(this, "material");
	}
	
	@Override
    protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
		if (playlist != null) {
			if (playlist.isValidIndex(index))
			{
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null) {
					contextMenu.setHeaderTitle(selectedItem.title);
					// Track info is offered only when the item exists.
					contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);						
				} else {
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				
				if (ringtoneAllowed) {
					// Ringtone also needs a phone radio, matching the check in setRingtoneOfType.
					if (isPhoneAvailable()) {
						// Cannot set ringtone for audio item if phone is not available
						contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationAllowed) {
					contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio252340_activity_title);
		
		// With NO_ID the inflated root keeps the id from its own layout instead of taking one from
		// the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View audioControls = stub.inflate();
			if (audioControls == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up once and cached; this activity handles their clicks in onClick.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Rows do not change the RecyclerView's size, so layout can skip measuring it on changes.
		recyclerView.setHasFixedSize(true);
  		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (appColor == -1) {
			appColor = AppInfo.getAccentColor(this);
		}
		
		boolean savedIsWaitingForTrackInfo = false;

		if (savedInstanceState != null) {
			// called after an orientation change
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pendingTrack means a fetch was under way, which later forces a reload
            // with zero max age.
            if (pendingTrack != null) {
            	savedIsWaitingForTrackInfo = true;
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
		}
		
		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh launch, so recreation does not replay it.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;
		
		// If the manager is already loading or expanding, its broadcast will deliver the playlist,
		// so only the flags and spinner are set here.
		boolean playlistManagerBusy = Radio252340_PlaylistManager.isLoadingOrExpanding(this);
		if (!playlistManagerBusy) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio252340_track_types, R.array.Radio252340_track_files);
			if (playlistExpandable) {
				// An expandable list loads its saved file; otherwise the playlist is built from
				// the resource arrays at once.
				needRefreshAction = true;
				// Reload right away when track info is showing or pending, otherwise accept a day-old playlist
				startPlaylistLoad(showingTrackInfo || savedIsWaitingForTrackInfo ? 0L : 86400000L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		    	expander.name = "Radio252340/radio_playlist_2";
		    	expander = expander.fromResources(
						this,
						R.array.Radio252340_track_files,
						R.array.Radio252340_track_titles,
						R.array.Radio252340_track_descriptions,
						R.array.Radio252340_track_types
				);
		    	expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		    	expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
		    	playlist = expander.build();
				
				refreshList();
			}			
		} else {
			if (savedInstanceState == null) {
				// On a fresh start both flags take the expandability result; a restore keeps the
				// saved values.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio252340_track_types, R.array.Radio252340_track_files);
			}
			if (Radio252340_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// Current display rotation, kept in screenRotation.
			screenRotation = display.getRotation();
		}
		
		// -1 makes applyThemeColor take its colour from the toolbar theme.
		applyThemeColor(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id)
		{
		case DIALOG_SHOW_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			
			DialogInterface.OnClickListener clickListener = 
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// Closing the info dialog clears the flag so onPrepareDialog stops
							// filling it and it is saved as closed.
							showingTrackInfo = false;
						}
					};
			DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					};
			
			AlertDialog.Builder dialogBuilder = 
					new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setOnCancelListener(cancelListener);
			dialog = dialogBuilder.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the fetch and forgets the pending track, so a
			// late result cannot open the info dialog.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrack = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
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
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// The share item is forced into the toolbar with its icon, or removed when sharing is not
		// shown.
		if (shareMenuShown) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Refresh stays only for expandable lists, and a spinner deferred by startRefreshProgress
		// starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}	
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Reloads the content ad into its layout after the superclass's delayed load.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	// Blank out any references
	@Override
	public void onDestroy() {
		// A running fetch is cancelled so its callback does not post into a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// itemOk marks items handled here; everything else falls through to the superclass. The
		// shuffle items never set it, so they reach the superclass after switching mode.
		boolean itemOk = false;

		int itemId = menuItem.getItemId();
		if (itemId == R.id.refresh) {
			itemOk = true;
			// Saving the scroll position first lets refreshList return to the same row once the
			// expanded list arrives.
			saveScrollPosition();
			expandPlaylist();
	        getEventKey();
	        getActivityTitleForAnalytics();
		} else if (itemId == R.id.goto_current_track) {
	    	itemOk = true;
	    	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		} else if (itemId == R.id.shuffle_mode_off) {
	        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (itemId == R.id.shuffle_mode_on) {
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
	    } else if (itemId == R.id.repeat_mode_off) {
			// Repeat items are handled only when a playlist exists.
			if (playlist != null) {
				itemOk = true;
		        setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
	    } else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				itemOk = true;
		        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
	    } else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				itemOk = true;
		        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
		} else if (itemId == R.id.stop) {
			itemOk = true;
	    	if (audioService != null) {
	    		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	    	}
	    } else {
	    	switch (menuItem.getItemId()) {
	        	case R.id.share:
	        		itemOk = true;
	        		String listeningText = "";
	        		
	        		// Prefers the service's now-playing text plus the uri for remote items;
	        		// otherwise the current item of our playlist is used.
	        		if (audioService != null && audioService.hasCurrentTrack()) {
	        			String audioTitle = audioService.getNowPlayingText();
	
	            		// The no_track placeholder is not shared as a title.
	            		if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
	            			listeningText = getString(R.string.listening_to, audioTitle);
	            		}
	            		
	            		AudioItem audioItem = audioService.getCurrentItem();  
	
	            		if (audioItem != null && audioItem.isRemote()) {
	            			if (listeningText.length() > 0) {
	            				listeningText += " ";
	            			}
	
	            			listeningText += audioItem.uri;
	            		}
	        		}  else if (playlist != null) {
	        			int currentIndex = playlist.getCurrentIndex();
	        			if (currentIndex != -1) {
	            			AudioItem playlistItem = playlist.getCurrentItem();
	        				listeningText = buildListeningText(playlistItem);
	        			}
	        		}
	    			
	        		if (listeningText.length() == 0) {
	            		// With nothing to share, the text names the app instead.
	            		listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
	        		}
	        		
	        		// Share listening status
	        		Intent sendIntent = new Intent();
	        		// Hands plain text to any app that accepts ACTION_SEND.
	        		sendIntent.setAction(Intent.ACTION_SEND);
	        		sendIntent.setType("text/plain");
	        		sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
	        		startActivity(sendIntent);
	        		break;
	        	default:
	        		break;
	    	}
	    }
		
		return itemOk || super.onOptionsItemSelected(menuItem);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Item id is the playlist index and group id the action, as set in
		// onCreateItemContextMenu; groups 11 to 19 are handled here too.
		int index = menuItem.getItemId();
		Intent intent;
		int groupId = menuItem.getGroupId();
		
		// An item id of -1 carries no index, so the superclass handles it.
		if (index != -1) {
			switch (groupId) {
	    	case 1:
	    		if (ringtoneAllowed) {
					// For Android 23 and after, system settings may only be written once the user allows it
					boolean allowed = canWriteSettings();
					// Without write settings permission, the system grant comes first and
					// onActivityResult resumes the request.
					if (allowed) {
						setRingtoneWithPermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
	    		}
	    		break;
	    	case 2:
	    		if (notificationAllowed) {
					boolean allowed = canWriteSettings();
					if (allowed) {
						setRingtoneWithPermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
	    		}
	    		break;
	    	case 3:
	    		if (alarmAllowed) {
					boolean allowed = canWriteSettings();
					if (allowed) {
						setRingtoneWithPermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
	    		}
	    		break;
	    	case 4:
	    		if (shareAllowed) {
	        		// Sharing one item uses buildListeningText, falling back to the app name.
	        		intent = null;
	        		int errId;
	        		if (playlist != null) 
	        		{
	                	AudioItem audioItem = playlist.getItem(index);
	                	if (audioItem != null) {
	                		String listeningText = buildListeningText(audioItem);

	                		if (listeningText.length() == 0) {
	                    		listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
	                		}
	                		
		            		intent = new Intent(Intent.ACTION_SEND);
		            		intent.setType("text/plain");
		            		intent.putExtra(Intent.EXTRA_TEXT, listeningText);
	                	} else {
	                		errId = R.string.error_could_not_get_selected_item;
	                		Toast.makeText(this, errId, Toast.LENGTH_LONG).show();
	                	}
	        		} else {
			        	errId = R.string.error_no_playlist;
			        	Toast.makeText(this, errId, Toast.LENGTH_LONG).show();
	        		}
	        		
	        		if (intent != null) {
	        			startActivity(intent);
	        		}
	    		}
	    		break;
	    	// Sets pendingTrack and opens the progress dialog; onPrepareDialog starts the fetch
	    	// from pendingTrack.
	    	case 6:
	    		if (playlist != null)
	    		{
	            	AudioItem audioItem = playlist.getItem(index);
	            	if (audioItem != null) {
	            		pendingTrack = audioItem;
	            		showDialog(DIALOG_GETTING_TRACK_INFO);
	            	}
	    		}
	    		break;
	    	// Wraps a play intent for this track in a PendingIntent, adds a PendingIntent that
	    	// reloads the playlist file, and gives them to the cache service to fire after
	    	// download. Each PendingIntent takes a fresh request code from RequestCodes.next().
	    	case 11:
	    		// Queue mp3 download with callback to play
	    		if (playlist != null) {
	            	AudioItem audioItem = playlist.getItem(index);
	            	if (audioItem != null && audioItem.isDownloadable() && !(audioItem.type.isLiveStream())) {
	        	    	int requestCode = RequestCodes.next();
	        	    	Playlist outPlaylist = playlist;
	        	    	String title = audioItem.title;
	        	    	intent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this, AudioService.class);
	        	    	intent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", index);
	        	    	intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
	        	    	if (outPlaylist != null) {
	        	    		intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", outPlaylist.id);
	        	    	}
	        	    	intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", Radio252340_PlaylistManager.getActionPrefix());
	            		if (title != null && !title.isEmpty()) {
	                		intent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);
	            		}
	        	    	Intent loadIntent = Radio252340_PlaylistManager.createLoadIntent(this, "Radio252340_playlist.json");
	        	    	intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
	        	    	PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
	        	    	if (playIntent != null) {
				    		// A bound cache service is called directly; otherwise a DOWNLOAD
				    		// intent with AUTOPLAY true carries the play intent.
				    		if (audioCacheService != null) {
			    				audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
				    		} else {
				    			String cacheUrl = audioItem.uri;
				    			Intent service = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				   		    	service.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", cacheUrl);
				    			service.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
				    			service.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", playIntent);
				    			startService(service);
				    		}
				    		getEventKey();
				    		getActivityTitleForAnalytics();
	        	    	} else {
	                		Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();	            		
	        	    	}
	            	}
	    		}
	    		break;
	    	case 12:
	    		// Queue mp3 download
	    		if (playlist != null) {
	            	AudioItem audioItem = playlist.getItem(index);
	            	// Same download without autoplay, again skipping live streams and
	            	// non-downloadable items.
	            	if (audioItem != null && audioItem.isDownloadable() && !(audioItem.type.isLiveStream())) {
			    		if (audioCacheService != null) {
		    				audioCacheService.download(audioItem.uri);
			    		} else {
			    			String cacheUrl = audioItem.uri;
			    			Intent service = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			   		    	service.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", cacheUrl);
			    			service.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
			    			startService(service);
			    		}
	            	}
	    		}
	    		break;
	    	case 13:
	    		// Dequeue mp3 download
	    		if (playlist != null) {
	    			// Cancelling a download needs the bound cache service; otherwise nothing
	    			// happens.
	    			if (audioCacheService != null) {
		            	AudioItem audioItem = playlist.getItem(index);
		            	if (audioItem != null) {
			        		audioCacheService.cancelDownload(audioItem.uri);
		            	}
	    			}
	    		}
	    		break;
	    	case 14:
	    	case 15:
		    	// Both groups play the selected track
	    		playTrack(index);
	    		getEventKey();
	    		getActivityTitleForAnalytics();
	    		break;
    	    case 16:
    	    	intent = null;
	    		// Pause acts only on the track the service is playing from this list.
	    		if (audioService != null && playlist != null) {
	    			boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	    			boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(index);
	    			if (isCurrentTrack) {
		    			audioService.playerType = 3;
		    			audioService.setAutoPlay(false);
		    			intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	    			}
	    		}
	    		
	    		if (intent != null) {
	    			startService(intent);
	    		}
             	break;
    	    case 17:
    	    	intent = null;
	    		// Stop likewise acts only on the current track of this list.
	    		if (audioService != null && playlist != null) {
	    			boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	    			boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(index);
	    			if (isCurrentTrack) {
		    			audioService.playerType = 3;
		    			audioService.setAutoPlay(false);
		    			intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	    			}
	    		}
	    		
	    		if (intent != null) {
	    			startService(intent);
	    		}
             	break;
             case 18:
            	 // For the current track, playback stops and the cached size resets to 0; for
            	 // other tracks only the size resets. The list redraws whenever an action was
            	 // taken.
            	 if (audioService != null && playlist != null) {
            		 boolean actionTaken = false;
            		 
	    			boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	    			boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(index);
	    			if (isCurrentTrack) {
		    			audioService.playerType = 3;
		    			audioService.setAutoPlay(false);
		    			audioService.stopPlayback();
		    			if (audioCacheService != null) {
			    			audioCacheService.setSize(playlist.getUri(index), 0);
		    			}
		    			actionTaken = true;
	    			} else if (audioCacheService != null) {
		    			audioCacheService.setSize(playlist.getUri(index), 0);
		    			actionTaken = true;
	    			}
	    			
	    			if (actionTaken) {
	            		 RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            		 if (adapter != null) {
				            adapter.notifyDataSetChanged();
	            		 }	
	    			}
            	 }
				break;
             case 19:
 	    		// Dequeue mp3 download and remove from cache
 	    		if (playlist != null) {
 	            	// Deletes from the cache directly when bound, otherwise through a DELETE
 	            	// intent.
 	            	AudioItem audioItem = playlist.getItem(index);
 	            	if (audioItem != null) {
 			    		if (audioCacheService != null) {
							audioCacheService.delete(audioItem.uri);
 						} else {
 			    			String cacheUrl = audioItem.uri;
 			    			Intent service = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
 			   		    	service.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", cacheUrl);
 			    			startService(service);
 						}
	            	}
 	    		}
 	    		break;
	        default:
	        	return super.onContextItemSelected(menuItem);
			}
		} else {
			return super.onContextItemSelected(menuItem);
		}
		
		// Handled groups return true even when their guard skipped the action.
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// The scroll position is saved whenever the activity leaves the foreground.
		saveScrollPosition();
		
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		
		switch (dialogId) {
		case DIALOG_SHOW_TRACK_INFO:
			// Skipped until showTrackInfo or a restore has set the fields.
			if (!showingTrackInfo || trackInfoView == null) {
				break;
			}
			
			TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (tv != null) {
				// An empty title shows track_has_no_title.
				tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			}
			

			final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			final View artistLine = trackInfoView.findViewById(R.id.artist_line);
			tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
			// Each section, made of heading, divider and text, shows only when its value is
			// non-empty and is otherwise removed with GONE; the same holds for the sections below.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoArtist);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) artistHeading.setVisibility(View.GONE);
				if (artistLine != null) artistLine.setVisibility(View.GONE);
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}		
			
			final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			final View albumLine = trackInfoView.findViewById(R.id.album_line);
			tv = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) albumHeading.setVisibility(View.GONE);
				if (albumLine != null) albumLine.setVisibility(View.GONE);
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

			final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			final View yearLine = trackInfoView.findViewById(R.id.year_line);
			tv = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoYear);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) yearHeading.setVisibility(View.GONE);
				if (yearLine != null) yearLine.setVisibility(View.GONE);
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}		

			final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}		

			final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			tv = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoDescription);
					tv.setVisibility(View.VISIBLE);
					// Scrolling is posted so it runs after layout; before that the ScrollView has
					// no content height to scroll into.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}		
			break;
		// Starts the fetch for pendingTrack. Streams fetch stats only when their uri is new to
		// lastBadHtml; otherwise the info shows at once without stats. Assets are opened under the
		// playlist folder and passed to AssetInfoTask. Anything else goes through
		// StreamInfoTask. With no pending track, the dialog is removed.
		case DIALOG_GETTING_TRACK_INFO:
			// The pending track is copied into a final local so the callbacks see the same item.
			if (pendingTrack != null) {
				final AudioItem audioItem = pendingTrack;
				if (audioItem.type.isLiveStream()) {
	    			if (isNewBadHtml(audioItem.uri)) {
	    				pendingTrack = audioItem;
	    				String streamUrl = audioItem.uri;
	
	    				StreamInfoTask2 task = new StreamInfoTask2(new StreamInfoTask2.DownloadListener2() {
	    					@Override
	    					public void onStreamStats(StreamStats streamStats) {
	    						showTrackInfo(audioItem, streamStats);
	    					}

	    					@Override
	    					public void onError(String uri, int code) {
	    						// Only IO and parse errors mark the uri as bad; other codes just
	    						// dismiss with a toast, so the next attempt fetches again.
	    						if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE) {
	    							lastBadHtml = uri;
	    						}
	    						trackInfoTask = null;
	    						pendingTrack = null;
	    						removeDialog(DIALOG_GETTING_TRACK_INFO);
	    						Toast.makeText(Radio252340.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    					}
	    				});
	    				// Kept so cancelling the progress dialog or destroying the activity can
	    				// stop it.
	    				trackInfoTask = task;
	    				
	    		    	task.execute(new String[] {streamUrl});
	    			} else {
						showTrackInfo(audioItem, StreamStats.empty());
	    			}
				} else {
					pendingTrack = audioItem;

	    			TrackInfoListener infoListener = new TrackInfoListener() {
	    				@Override
	    				public void onTrackInfo(TrackInfo info) {
	    					showTrackInfo(audioItem, info);
	    				}
	    			};
		    	
			    	if (audioItem.isAsset()){
				    	AssetInfoTask assetTask = new AssetInfoTask(infoListener);
				    	trackInfoTask = assetTask;
				    	
				    	try {
				    		String asset = audioItem.uri;
				    		// Example: folder "audio" and asset "a.mp3" open "audio/a.mp3"; a null or
				    		// empty folder, or a playlist not loaded yet, opens "a.mp3".
				    		String folder = playlist != null ? playlist.folder : null;
				    		String childPath = null;
				        	if (folder == null || "".equals(folder)) {
				        		childPath = asset;
				        	} else {
				        		childPath = folder + "/" + asset;
				        	}
				        	
							// If the asset cannot be opened, the dialog still appears with the
							// item's own title and description only.
							AssetFileDescriptor afd = getAssets().openFd(childPath);
					    	assetTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
	        				trackInfoTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(audioItem, StreamStats.empty());
									}
								});
							}
						}
			    	} else {
			    		// Items that are neither streams nor assets are fetched by uri through
			    		// StreamInfoTask.
			    		StreamInfoTask task = new StreamInfoTask(infoListener);
			    		trackInfoTask = task;
			    		
						task.execute(new String[] {audioItem.uri});
			    	}
				}
	    	} else {
    			// With nothing pending, the progress dialog is only removed, posted to the handler
    			// rather than removed inside this prepare call.
    			if (handler != null) {
    				handler.post(new Runnable() {
    					@Override
    					public final void run() {
    						removeDialog(DIALOG_GETTING_TRACK_INFO);
    					}
    				});
    			}
	    	}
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
	    // Codes 1 to 3 are the storage requests from setRingtoneWithPermission, reusing the type
	    // codes; the index comes from pendingRequestValue. An empty result, which means the
	    // request was interrupted, or a denial sets nothing.
	    switch (requestCode) {
	        case 1: {
	            if (grantResults.length > 0 
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setRingtoneOfType(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	        }
	        case 2: {
	            if (grantResults.length > 0 
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setRingtoneOfType(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
	        }
	        case 3: {
	            if (grantResults.length > 0 
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setRingtoneOfType(pendingRequestValue, RingtoneManager.TYPE_ALARM);
	            }
	            break;
	        }
	        default:
	        	// Let the next handler take care of this intent
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        	break;
	    }
	    
        // The pending request is cleared in every case, including denial.
        pendingRequestCode = -1;
        pendingRequestValue = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable lists refresh on return: an EXPANDED status reruns the expansion, a
		// SAVED one reloads the file with a one-day max age.
		if (playlistExpandable) {
			AdManager.refresh();
	    	PlaylistStatus status = Radio252340_PlaylistManager.getStatus(this);
	    	if (status == PlaylistStatus.EXPANDED) {
	    		expandPlaylist();
	    	} else if (status == PlaylistStatus.SAVED) {
		    	startPlaylistLoad(86400000L);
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
		// Marks the retained-instance handover; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
    public void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        
        // Keys match the ones read in onCreate.
        if (pendingTrack != null) {
            icicle.putParcelable("GettingTrackInfo", pendingTrack);
        }
        icicle.putString("LastBad7Html", lastBadHtml);
        icicle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live view only while the dialog is shown; otherwise no
        // offset is written and a restore falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                icicle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        icicle.putString("TrackInfoTitle", trackInfoTitle);
        icicle.putString("TrackInfoAlbum", trackInfoAlbum);
        icicle.putString("TrackInfoArtist", trackInfoArtist);
        icicle.putString("TrackInfoYear", trackInfoYear);
        icicle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        icicle.putString("TrackInfoDescription", trackInfoDescription);
        
        icicle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        icicle.putBoolean("NeedRefreshAction", needRefreshAction);
        icicle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        icicle.putString("StatusText", statusText);
    }
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Read again on each start, since the preference may change while stopped.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Binds with a START action intent carrying the player type; serviceBinding stops a second
		// bind while one is in flight.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent service = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);
			service.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
			bindService(service, audioServiceConnection, BIND_AUTO_CREATE);
		}
		
		// Receivers are created only when absent, since onStop unregisters and nulls them.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceIntentFilter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			// Dynamically receive events on the UI thread
			IntentFilter setRingtoneIntentFilter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
			// Ringtone results arrive as RINGTONE_SET or ERROR.
			setRingtoneIntentFilter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			// Dynamically receive events on the UI thread
			IntentFilter playlistManagerIntentFilter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252340.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerIntentFilter.addAction("com.mivorio.dev542436.app514676.Radio252340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerIntentFilter.addAction("com.mivorio.dev542436.app514676.Radio252340.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerIntentFilter.addAction("com.mivorio.dev542436.app514676.Radio252340.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerIntentFilter.addAction("com.mivorio.dev542436.app514676.Radio252340.PlaylistManager.broadcast.ERROR");
			playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
			}
		}
		
		// Refreshes at once in case the service is already connected.
		updatePlaybackUi();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// Finish pending activity tasks
		if (playlistExpandable && !Radio252340_PlaylistManager.isSavingOrExpanding(this)) {
	    	// Saves unless a save is running or an expansion is, the latter saving on completion
	    	// as expandPlaylist requests.
	    	savePlaylist();
		}
		
		// Stops the cache sync so it does not touch the list after the activity stops.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		stopTimeBlink();
		
		// Unbinding here means every onStart binds again and onServiceConnected reruns its sync.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Removes the pending progress poll from the time view.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		// Cached views are dropped so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshProgress();
	}

	private void savePlaylist() {
    	// Installs our playlist as the manager's current one before sending SAVE with the file
    	// name.
    	Intent service = new Intent("com.mivorio.dev542436.app514676.Radio252340.PlaylistManager.action.SAVE", null, this, Radio252340_PlaylistManager.class);
    	service.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", "Radio252340_playlist.json");
    	Radio252340_PlaylistManager.setCurrentPlaylist(playlist);
    	startService(service);
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 keeps the controls' background; the text colour passes on, where -1 falls back to the
		// toolbar theme.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout audioControls = (LinearLayout) findViewById(R.id.music_controls);
			if (audioControls != null) {
				audioControls.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColor(textColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// The radio controls are inflated later into the music_controls stub of this layout.
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Stores the request, asks the user, then opens the system write settings screen for this
	 * package with request code 50, which onActivityResult handles; cancelling clears the request.
	 */
	private void requestWriteSettingsPermission(int ringtoneTypeId, int realIndex) {
		
        pendingRequestCode = ringtoneTypeId;
        pendingRequestValue = realIndex;
        	
        String explanation = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener =
        new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.mivorio.dev542436.app514676");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    	pendingRequestCode = -1;
                    	pendingRequestValue = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        	@Override
        	public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        };
        showConfirmDialog(explanation, clickListener, cancelListener);
	}
	
	@Override
	public final void onItemClick(int index) {
		// Negative indexes carry no playlist position and are ignored.
		if (index < 0) {
			return;
		}
		
		playTrack(index);
    	
    	getEventKey();
    	getActivityTitleForAnalytics();
	}
}
