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

public class Radio252347 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;

	/**
	 * Shared by all instances; isParentReachable asks it whether a parent screen can be reached
	 * for the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * SharedPreferences file where setPlaybackOrder and setRepeatMode persist PLAYLIST_MODE and
	 * REPEAT_MODE. It is separate from getPreferences, which holds the list scroll position and
	 * current track.
	 */
	private static final String SETTINGS_NAME = "com.mivorio.dev542436.app514676.AudioActivity";
	/**
	 * Playlist file name given to the manager service for load, save and expand, and for the
	 * reload intent attached to cached playback.
	 */
	private static final String PLAYLIST_FILENAME = "Radio252347_playlist.json";

	/**
	 * Ids for the legacy showDialog path: the progress dialog starts the info fetch in
	 * onPrepareDialog, and the info dialog shows the result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	/**
	 * These three codes serve twice: as runtime-permission request codes and as pendingRequestCode
	 * values. Each maps to a RingtoneManager type in checkStoragePermissionAndSet and
	 * onRequestPermissionsResult.
	 */
	private static final int RINGTONE_REQUEST_CODE = 1;
	private static final int NOTIFICATION_REQUEST_CODE = 2;
	private static final int ALARM_REQUEST_CODE = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult resumes the pending
	 * ringtone request when it returns.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private int toolbarColor;
	/**
	 * Mirrors the text last given to setTrackTitle, even when the view is missing. Receivers
	 * compare it with the no_track placeholder, and it is saved and restored across recreation.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	/**
	 * View inflated for the track info dialog; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the info dialog's content between the fetch and onPrepareDialog,
	 * and survive recreation through the saved state.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; set when Track Info is chosen, cleared when the fetch ends
	 * or fails, and saved so the progress dialog can restart after recreation.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose stats fetch failed with an IO or parse error.
	 * isNewFailedUrl compares against it, so a repeat request for that stream skips the network
	 * and shows empty stats.
	 */
	volatile String lastFailedHtml;
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the playlist and the service exist; it is cleared
	 * after use.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was asked for before the options menu existed;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean progressPending;
	/**
	 * True when the playlist is expandable; only then does the options menu keep the refresh item.
	 */
	private boolean refreshNeeded;
	boolean showingTrackInfo;
	private Playlist playlist;
	private TrackInfoLoader trackInfoLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	int accentColor = -1;
	/**
	 * -1 in both means no ringtone request is pending; the pair carries the requested sound type
	 * and row across permission dialogs and results.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType sourceType = PlayerType.STREAM;
	private Toast toast = null;
	private int toolbarTextColor = -0x20000001;
	private int toolbarAccentColor = -0x20000001;
	private boolean playerBound = false;
	private boolean bindRequested = false;
	/**
	 * These permission flags start false, so the ringtone, notification and alarm context entries
	 * stay hidden unless they are set true; share starts true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, -1 for none; it is played once
	 * when the service connects or the adapter is refreshed, then reset.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * On connect, stores the service, syncs the controls, and reconciles playlists. If the service
	 * holds a non-empty playlist that is the same as this one, the activity adopts the service's
	 * instance. If the service holds none or an empty one, it is handed the activity's. If it
	 * holds a different non-empty list, neither side changes. A pending auto-play then starts.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override public final void onServiceConnected(ComponentName cn, IBinder boundService)
		{
			audioService = (AudioService) ((ServiceBinder) boundService).serviceRef.get();
			playerBound = true;
			syncPlayerUi();
			// Restores the paused blink when returning to a screen whose playlist is paused in the
			// service.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Adopt the service's copy of the same playlist.

					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Replacing the reference, and the adapter's list, makes index and state
						// changes made by the service visible in the rows.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// Hand the activity's playlist to the service.

					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// An explicit launch index wins over autoPlayPending. The return skips the pending
				// first-track play, and both requests are cleared so a later reconnect does not
				// replay them.
				if (autoPlayTrackIndex >= 0)
				{
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
					return;
				}

				if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override public final void onServiceDisconnected(ComponentName cn)
		{
			// Only the flag is reset; audioService keeps the last reference until onDestroy.
			playerBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override public final void onServiceConnected(ComponentName cn, IBinder boundService)
		{
			// On connect, preloads one cache file and switches the service to this activity's own
			// cache file.
			audioCacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceRef.get();
			cacheBound = true;
			audioCacheService.preload("audio_cache.dat");
			audioCacheService.switchTo("Radio252347_cache.dat");
		}

		@Override public final void onServiceDisconnected(ComponentName cn)
		{
			cacheBound = false;

			// Drops the loader tied to the lost cache service connection.
			trackInfoLoader = null;
		}
	};

	/**
	 * Each tick flips the time view between visible and invisible, so the elapsed time flashes
	 * while paused. stopBlinking forces it back to visible.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
	{
		@Override public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reads the service position and shows it, then reposts itself one second later while the
	 * service is playing. Once playback stops, no new post is made and the chain ends. A position
	 * of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int progress = audioService.getPosition();
					if (progress != -1)
					{
						// For example, a position of 75000 ms is formatted by TimeFormatter for
						// the label and set as the seek bar progress.
						seekBar.setProgress(progress);
						setTimeText(TimeFormatter.format(progress));
					}
					else
					{
						seekBar.setProgress(progress);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					int progress = audioService.getPosition();
					if (progress != -1)
					{
						setTimeText(TimeFormatter.format(progress));
					}
					else
					{
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Applies player broadcasts to the controls, but returns at once unless the service is playing
	 * this activity's playlist, so playback started elsewhere leaves this screen unchanged.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) return;

			if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
				intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
				// The STATE extra must carry a PlaybackState constant name; valueOf throws on null
				// or unknown text.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state)
				{
					// A new track is starting: show its title, show the pause button, stop any
					// blink, and zero the seek bar and time.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);

						setTimeText("0:00");
						break;

					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// Clears the title but keeps the no_track placeholder, so a stopped player
						// never leaves the previous track's text behind.
						if ( (statusText != null) && (!statusText.equals( getString(R.string.no_track)) ) )
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						// Re-reads position and title from the service, which also restarts the
						// once-per-second progress updater.
						syncPlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}
				// Rows are redrawn on every state change so per-row playing indicators follow the
				// service.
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
					// A missing SEEK_POSITION extra reads as 0 and shows as 0:00.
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
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. Non-empty text that arrives while
				// the service is stopped is blanked, unless the title already shows the
				// placeholder. For example, stopped with title "Song" and new text "X" shows "",
				// while stopped with title no_track shows "X".
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					if (audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
							{
								nowPlayingText = "";
							}
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
				// A null message leaves the current title in place.
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles, in the background, the cache entry of each playlist item with the files on disk
	 * and the live player state. It returns whether any entry was written, so onPostExecute
	 * redraws the rows only when needed. owner must be set before execute, and cancellation is
	 * checked before each item.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Radio252347 owner;

		@Override protected final Boolean doInBackground(Void... v)
		{
			boolean changed = false;

			if (owner.playlist != null && owner.audioCacheService != null)
			{
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (owner.audioService != null)
				{
					// Decided once before the loop; every item's PLAYING/STREAMING cleanup and
					// live-state update depends on it.
					boolean isPlayingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem playingItem;
					if (isPlayingThisPlaylist)
					{
						playingItem = owner.audioService.getCurrentItem();
					}
					else
					{
						// With another playlist playing, the items are compared against this
						// placeholder instead of null.
						playingItem = AudioItem.empty();
					}

					int trackCount = owner.playlist.size();
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
					{
						AudioItem item = owner.playlist.getItem(trackIndex);
						if (item != null)
						{
							String fromUrl = item.uri;
							boolean isPlaying = item.isSameAs(playingItem);

							if (owner.audioCacheService.hasEntry(fromUrl))
							{
								CacheItem cacheItem = owner.audioCacheService.getItem(fromUrl);
								if (cacheItem.cached)
								{
									// Marked as cached but the file is missing; clear the flag.

									boolean fileExists = cacheEnabled && isCached(owner, cacheItem.fileName);
									if (!fileExists)
									{
										owner.audioCacheService.setFlag(fromUrl, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A finished download without the flag is promoted when its
									// file exists and reset to NONE when it does not; both count
									// as a change.
									boolean fileExists = cacheEnabled && isCached(owner, cacheItem.fileName);
									if (fileExists)
									{
										owner.audioCacheService.setFlag(fromUrl, true);
									}
									else
									{
										owner.audioCacheService.setState(fromUrl, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// cacheItem is the entry as read before the writes above, so a
								// state reset in this same pass is not seen here.
								CacheItem.CacheState state = cacheItem.state;
								if (autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									// A queued download is started only with auto-download on, and
									// only for downloadable items that are not live streams.
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										owner.audioCacheService.download(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isPlayingThisPlaylist || !isPlaying))
								{
									// Leftover PLAYING or STREAMING states on items that are no
									// longer the current track are turned into STOPPED.
									owner.audioCacheService.setState(fromUrl, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Runs even for items without a cache entry. The current item's state
							// is overwritten from the service: STREAMING or PLAYING while playing,
							// PAUSED while paused, and untouched otherwise.
							if (isPlayingThisPlaylist && isPlaying)
							{
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
										owner.audioCacheService.setState(fromUrl, CacheItem.CacheState.STREAMING);
									else
										owner.audioCacheService.setState(fromUrl, CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (owner.audioService.isPaused())
								{
									owner.audioCacheService.setState(fromUrl, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// With no player service, only the cached flag and the DOWNLOADED state are
					// reconciled. Items needing no change are skipped with continue, so changed
					// turns true only after a write.
					int trackCount = owner.playlist.size();
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
					{
						AudioItem item = owner.playlist.getItem(trackIndex);
						if (item != null)
						{
							String fromUrl = item.uri;
							if (owner.audioCacheService.hasEntry(fromUrl))
							{
								CacheItem cacheItem = owner.audioCacheService.getItem(fromUrl);
								if (cacheItem.cached)
								{
									if (cacheEnabled && isCached(owner, cacheItem.fileName))
									{
										continue;
									}
									owner.audioCacheService.setFlag(fromUrl, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (cacheEnabled && isCached(owner, cacheItem.fileName))
									{
										owner.audioCacheService.setFlag(fromUrl, true);
									}
									else
									{
										owner.audioCacheService.setState(fromUrl, CacheItem.CacheState.NONE);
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

		@Override protected final void onPostExecute(Boolean changed)
		{
			// A cancelled task or an unchanged cache leaves the list as drawn; owner.recyclerView
			// may be null if the views are gone.
			if (!isCancelled() && changed && owner.recyclerView != null)
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override protected final void onCancelled()
		{
		}

		/**
		 * True only when the cache service is bound, the file name is non-empty and a file exists
		 * at the service's cache path for that name.
		 */
		private boolean isCached(final Radio252347 outer, final String filename)
		{
			return(outer.audioCacheService != null && filename != null && filename.length() > 0 &&
				   (new File(outer.audioCacheService.getCachePath(filename))).exists());
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles results from the playlist manager service: loaded, not loaded, expanded, and error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev542436.app514676.Radio252347.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided against the playlist being replaced: true when the service is bound and
				// either holds no playlist or holds this same one. For example, a service playing
				// a different list keeps it untouched.
				boolean shareWithService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					shareWithService = false;
				}
				// A loaded playlist takes the repeat mode of the list it replaces (off without one)
				// and the shuffle order from getPlaybackOrder, whatever it was saved with.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist loadedPlaylist = Radio252347_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// syncServicePlaylist runs before the adapter refresh so the current track
					// found in the service is already set on the new list when rows are drawn.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					// Saving again also makes this list the manager's current playlist.
					savePlaylistToFile();
					if (shareWithService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					// Re-syncs the controls and restores the blink because the playlist object
					// changed under them.
					syncPlayerUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
				return;
			}

			if ("com.mivorio.dev542436.app514676.Radio252347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file, so the playlist is rebuilt from the resource arrays; that
				// result arrives as PLAYLIST_EXPANDED.
				expandPlaylist();
				return;
			}

			if ("com.mivorio.dev542436.app514676.Radio252347.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handoff as the loaded case, but without an explicit save here, because the
				// expand request itself carries SAVE_AFTER_EXPANDING.
				boolean shareWithService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					shareWithService = false;
				}
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist expandedPlaylist = Radio252347_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					if (shareWithService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh spinner is hidden even when no expanded playlist was available.
				hideRefreshAction();
				return;
			}

			// Only ERROR broadcasts reach the status switch; PLAYLIST_SAVED needs no action.
			if (!"com.mivorio.dev542436.app514676.Radio252347.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev542436.app514676.Radio252347.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusExtra = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
				if (statusExtra != null)
				{
					// The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING has an
					// effect, stopping the refresh spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusExtra);
					switch (playlistStatus)
					{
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

	// Keeps the service's playlist in step with a newly loaded one,
	// carrying over the current track and player state.

	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// The current track is carried over only when the service's list is not the
				// activity's current object but is the same playlist as the new one.
				if (!servicePlaylist.equals(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						// A different playlist is playing, so the service keeps its own list and
						// is not handed the new one.
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service list's index is trusted only if it still points at the service's
					// current item. Otherwise the item is looked up in the new list by equality,
					// then by uri. For example, if the current item now sits at position 5 of the
					// new list, index becomes 5.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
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
					// An index of -1, or one outside the new list, leaves the new list's own
					// current index unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Player state is copied whenever the service had a playlist, including when it
				// was the activity's current object.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached when the service had no playlist, or one that matched the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Builds "title (album, artist, year)" from the parts that are non-empty, then appends a
	 * shareable link after a space. For example, title "Song", artist "A", year "1999", no album
	 * gives "Song (A, 1999)". With no title the location is used. The result is always wrapped in
	 * the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String nowPlayingText = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean albumKnown = album != null && album.length() > 0;
				boolean artistKnown = artist != null && artist.length() > 0;
				boolean yearKnown = year != null && year.length() > 0;
				if (albumKnown || artistKnown || yearKnown)
				{
					String format = title + " (";
					if (albumKnown)
					{
						format = format + album;
						if (artistKnown)
						{
							format = format + ", " + artist;
						}
						if (yearKnown)
						{
							format = format + ", " + year;
						}
					}
					else if (artistKnown)
					{
						format = format + artist;
						if (yearKnown)
						{
							format = format + ", " + year;
						}
					}
					else if (yearKnown)
					{
						format = format + year;
					}
					format = format + ")";
					title = format;
				}

				if (audioItem.isRemote())
				{
					String location = audioItem.uri;
					if (title.length() > 0)
					{
						title = title + " " + location;
					}
					else
					{
						title = title + location;
					}
				}
				nowPlayingText = title;
			}
			else
			{
				// With no title, the bare uri is used without parenthesised details; with no uri
				// either, the wrapped text is empty.
				String location = audioItem.uri;
				if (location != null && location.length() > 0)
				{
					nowPlayingText = audioItem.uri;
				}
			}
		}

		// Format the now playing text into "listening to [now playing text]".

		nowPlayingText = getString(R.string.listening_to, nowPlayingText);

		return nowPlayingText;
	}

	/**
	 * Records the request first so the later callbacks can act on it. Without the storage
	 * permission, it either shows a rationale dialog or asks the system directly, and the answer
	 * arrives in onRequestPermissionsResult. With the permission already granted, it sets the
	 * sound now and clears the pending values.
	 */
	private void checkStoragePermissionAndSet(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;

		if (ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog( getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override public final void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// Passes pendingRequestCode as the request code, so the
										// result switch can map it back to the sound type.
										ActivityCompat.requestPermissions(Radio252347.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Any answer other than OK drops the pending request so a
										// late result cannot act on it.
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override public final void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}

			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);

			return;
		}

		// Permission already held: each request code selects its RingtoneManager type, and other
		// codes do nothing.
		switch (requestCode)
		{
			case RINGTONE_REQUEST_CODE:
				setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case NOTIFICATION_REQUEST_CODE:
				setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case ALARM_REQUEST_CODE:
				setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the manager service to load the saved playlist, passing the age limit in milliseconds.
	 * The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylistFromFile(long maxAgePreference)
	{
		Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252347.PlaylistManager.action.LOAD", null, this, Radio252347_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgePreference);
		startService(intent);
	}

	private void showTrackInfo(final AudioItem item, final StreamStats stats)
	{
		// The fetch is finished, so its task and item are dropped before the dialog work is posted
		// to the UI thread.
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override public final void run()
				{
					removeDialog(DIALOG_PROGRESS);

					String statsString;

					// Null or the empty() instance (compared by identity) shows the item title
					// with no stats section.
					if (stats == null || stats == StreamStats.empty())
					{
						statsString = "";
						trackInfoTitle = item.title;
					}
					else
					{
						String nl = System.getProperty("line.separator");

						if (stats.getSongTitle().length() > 0)
							trackInfoTitle = item.title + nl + nl + stats.getSongTitle();
						else
							trackInfoTitle = item.title;

						// A non-zero status reads as online. The remaining lines list current and
						// unique listeners, peak, maximum and bitrate, each on its own line except
						// the last.
						statsString = getString(stats.status != 0 ? R.string.metadata_status_online :
								R.string.metadata_status_offline) + nl;
						statsString += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + nl;
						statsString += getString(R.string.metadata_peak_listeners, stats.peakListeners) + nl;
						statsString += getString(R.string.metadata_max_listeners, stats.maxListeners) + nl;
						statsString += getString(R.string.metadata_bitrate, stats.bitrate);
					}

					trackInfoShoutcast = statsString;
					// Stream stats carry no artist, album or year, so those sections are hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					isNewFailedUrl(item.uri);
				}
			});
		}
	}

	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener buttonClickListener,
									  DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument.
		new AlertDialog.Builder(this)
				.setMessage(message)	.setPositiveButton(android.R.string.ok, buttonClickListener)
				.setNegativeButton(android.R.string.cancel, buttonClickListener).setOnCancelListener(cancelListener)
				.create().show();
	}

	private void updatePlayPauseButtons(boolean showPause)
	{
		// The pause button shows only when requested and the service is playing this playlist; the
		// play button is shown exactly when pause is not.
		if (showPause && isPlayingThisPlaylist()) showPause = true; else showPause = false;

		// Buttons are looked up lazily so the method works before or after the controls stub is
		// inflated.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean isNewFailedUrl(String url)
	{
		// True for a non-null uri that differs from the last failed one. For example, with
		// lastFailedHtml "u1", "u1" gives false and "u2" gives true.
		return(url != null && !url.equals(lastFailedHtml));
	}

	/**
	 * Records the request, then offers the system write-settings screen for this package;
	 * onActivityResult continues to the storage check when access was granted.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;

		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								manageIntent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
								startActivityForResult(manageIntent, REQUEST_WRITE_SETTINGS);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private void showToast(String message)
	{
		// Null or empty messages are ignored.
		if (message == null || message.length() <= 0) return;

		// One Toast is created lazily and reused, with only its text updated for later messages.
		if (toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A textColor of -1 means the color is taken from the toolbar theme; if the theme attribute is
	 * missing, the previous toolbarTextColor is kept.
	 */
	private void applyToolbarColors(int textColor)
	{
		if (textColor == -1)
		{
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				toolbarTextColor = textColor;
			}
		}
		else
		{
			toolbarTextColor = textColor;
		}

		// The accent color defaults to the text color and is replaced by the theme's accent when
		// the toolbar theme exists.
		toolbarAccentColor = toolbarTextColor;

		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), toolbarTextColor);
		}

		// Tints the play, pause and stop icons and colors the title and time texts in the current
		// text color.
		ImageView iconView = (ImageView) findViewById(R.id.play);
		if (iconView != null)
		{
			iconView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView) findViewById(R.id.pause);
		if (iconView != null)
		{
			iconView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(toolbarTextColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(toolbarTextColor);
		}
		iconView = (ImageView) findViewById(R.id.stop);
		if (iconView != null)
		{
			iconView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// A swatch of -1 means none is available, so the controls background keeps its color while
		// the text colors are still applied.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout buttonsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (buttonsLayout != null)
				buttonsLayout.setBackgroundColor(toolbarColor);
		}

		applyToolbarColors(textColor);
	}

	/**
	 * Checks, in order, that storage is mounted, that there is a playlist, that the index is
	 * valid, that the item is not a live stream and, for ringtones, that the device is a phone.
	 * The first failed check shows a toast; passing all of them hands the item, folder and type to
	 * SetRingtoneService.
	 */
	private void setRingtoneFromItem(int position, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	@Override protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio252347_activity_title);
	}

	@Override protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * statusText is updated even when the title view cannot be found, so comparisons and saved
	 * state follow the latest text.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}

	private String ringtoneTypeName(int ringtoneType)
	{
		String typeName;

		// Only the ringtone, notification and alarm types are named; any other value throws
		// IllegalArgumentException.
		switch (ringtoneType)
		{
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);

			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
		}

		return typeName;
	}

	private static String analyticsEventName()
	{
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Makes the manager's current playlist a fresh one built with this list's name, the current
	 * shuffle order and repeat off. It then asks the manager to fill it from the four resource
	 * arrays and save it, and shows the refresh spinner until PLAYLIST_EXPANDED or an expand error
	 * arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252347.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio252347_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio252347/radio_playlist_8";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getPlaybackOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		Radio252347_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252347_track_files);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252347_track_titles);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252347_track_descriptions);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252347_track_types);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
	 * the saved scroll. Once both a playlist and the service exist, it consumes any pending
	 * auto-play request.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252347));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrackIndex >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
				// Auto-play starts only when the service is stopped, or paused on another
				// playlist. For example, a service playing some other list keeps playing and the
				// launch index is still dropped.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else
			{
				if (!autoPlayPending)
				{
					// With no request pending there is nothing to clear.
					return;
				}

				boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaybackOrder()
	{
		// Falls back in order: the playlist's mode, then the service's mode, then SEQUENTIAL.
		Playlist.ShuffleMode playbackOrder = null;

		if (playbackOrder == null)
		{
			if (playlist != null)
				playbackOrder = playlist.shuffleMode;
			else
			if (audioService != null)
				playbackOrder = audioService.getShuffleMode();
			else
				playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return playbackOrder;
	}

	/**
	 * Applies the order to both the activity's and the service's lists, so a service holding a
	 * separate instance follows too. It persists the mode by name and toasts the message when
	 * there is one.
	 */
	private void setPlaybackOrder(Playlist.ShuffleMode playbackOrder, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = playbackOrder;
		}

		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = playbackOrder;
		}

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", playbackOrder.name());
				// commit writes synchronously, so the mode is on disk before the toast appears.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Sets repeat on the service and the playlist and persists REPEAT_MODE by name; a null or
	 * empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void restoreListScroll()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// A missing key restores the top of the list.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveListScroll()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, which is saved as 0.
			int positionInList = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (positionInList == -1)
				positionInList = 0;

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", positionInList);

					if (playlist != null)
					{
						// The player state and current track are saved with the scroll position;
						// playerState must be non-null here because name() is called on it.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Forces the time view visible so stopping mid-blink never leaves it hidden.
	 */
	private void stopBlinking()
	{
		if (progressBlinker != null && currentTimeView != null)
		{
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (progressBlinker != null)
		{
			progressBlinker.start();
		}
	}

	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeText("0:00");
	}

	private boolean isPlayingThisPlaylist()
	{
		// False while unbound or without a playlist; otherwise it asks whether the service's
		// playlist is the same as this one.
		return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// From Android M on, writing system settings needs the user's explicit grant; earlier
		// versions report true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	private boolean isPhone()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; otherwise any phone type except NONE does.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void showRefreshAction()
	{
		// Without a menu item yet, the request is remembered in progressPending and replayed by
		// onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);

		progressPending = false;
	}

	@Override public final void onItemClick(int position)
	{
		// Negative positions stand for clicks without a row and are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Group ids here match the cases in onContextItemSelected, and the item id carries
				// the row position.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony; the notification, alarm and share entries
			// depend only on their flags.
			if (ringtoneAllowed && isPhone())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override protected boolean isParentReachable()
	{
		return parentChecker.isReachable( this, "material");
	}

	@Override public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected boolean isDetailActivity()
	{
		return false;
	}

	@Override protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings())
				{
					// Resumes only when both pending values are still set; the storage check comes
					// next.
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
						checkStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play always hands the activity's playlist to the service first. It then
					// sends the list's current index, or 0 without a playlist.
					audioService.setPlaylist(playlist);

					audioService.playerType = 3;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					int index = (playlist != null ? playlist.getCurrentIndex() : 0);

					playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
					startService(playIntent);

					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// With the service on another playlist, prev and next only move this list's
				// current index and redraw the rows, without starting playback.
				if (isPlayingThisPlaylist())
				{
					Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(previousIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else
				{
					if (playlist != null)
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
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE; any other mode counts as
				// shuffled and turns shuffle off.
				if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaybackOrder( Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaybackOrder( Playlist.ShuffleMode.SEQUENTIAL,  getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a missing playlist
				// or mode counts as OFF.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode( Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}

	}

	@Override public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();

		// The item id is the row position from onCreateItemContextMenu, and the group id picks the
		// action.
		if (itemId != -1)
		{
			int groupId = item.getGroupId();
			switch (groupId)
			{

				case 11: // Play Cached
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);

						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// Set up the Intent to send after the cache download finishes.

							int restoreTrackIndex = itemId;
							// Fresh request codes keep this play intent, and the reload intent
							// below, from replacing earlier pending intents with the same action.
							int requestCode = RequestCodes.next();
							Playlist restorePlaylist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", restoreTrackIndex);
							playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
							if (restorePlaylist != null)
							{
								playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", restorePlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", Radio252347_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
							{
								playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);
							}
							// The play request carries a pending intent that reloads this
							// activity's playlist file, plus the playlist id and the manager
							// prefix.
							Intent loadPlaylistIntent = Radio252347_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							playIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT",
												PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

							PendingIntent playPendingIntent =
									PendingIntent.getService(this, requestCode, playIntent, 0);

							if (playPendingIntent != null)
							{
								// Ask the Audio Cache service to start caching the file.
								if (audioCacheService != null)
								{
									// The bound cache service starts the download directly.
									// Otherwise a DOWNLOAD intent with AUTOPLAY true hands the
									// play intent to the service.
									audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
								}
								else
								{
									Intent intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(intent);
								}

								analyticsEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				case 12: // Cache Track
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								// Caching without playback: the bound service downloads, or a
								// DOWNLOAD intent is sent with AUTOPLAY false.
								audioCacheService.download(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				case 13: // Cache Cancel

					if (playlist != null)
					{
						if (audioCacheService != null)
						{
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null)
							{
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					break;

				case 14:
				case 15:
					// Both groups play the row's track.
					playTrack(itemId);
					analyticsEventName();
					getActivityTitleForAnalytics();
					break;

				case 16: // Pause
					if (audioService != null && playlist != null)
					{
						// Pause and stop act only when the row is the current track of the
						// playlist the service is playing.
						boolean alreadyPlaying = playlist.isSamePlaylist( audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
						if (alreadyPlaying)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;

				case 17: // Stop
					if (audioService != null && playlist != null)
					{
						boolean alreadyPlaying = playlist.isSamePlaylist( audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
						if (alreadyPlaying)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;

				case 18:
					if (audioService != null && playlist != null)
					{
						// Stops playback when the row is the service's current track. In either
						// case, with the cache service bound, the size recorded for the row's uri
						// is set to 0. Rows are redrawn only if one of these was done.
						boolean alreadyPlaying = playlist.isSamePlaylist( audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

						boolean doRefresh = false;
						if (alreadyPlaying)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();

							if (audioCacheService != null)
							{
								audioCacheService.setSize(playlist.getUri(itemId), 0);
							}
							doRefresh = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setSize(playlist.getUri(itemId), 0);
							doRefresh = true;
						}

						if (doRefresh)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19: // Delete Cache

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.delete(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;

				case 1: // set Ringtone
					if (!ringtoneAllowed)
					{
						break;
					}
					// The write-settings grant is checked first; the storage permission is checked
					// only after it is held.
					boolean canWriteSettings = canWriteSettings();
					if (canWriteSettings)
					{
						checkStoragePermissionAndSet(RINGTONE_REQUEST_CODE, itemId);
					}
					else
					{
						requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, itemId);
					}
					break;

				case 2: // set Notification sound
					if (!notificationAllowed)
					{
						break;
					}
					canWriteSettings = canWriteSettings();
					if (canWriteSettings)
					{
						checkStoragePermissionAndSet(NOTIFICATION_REQUEST_CODE, itemId);
					}
					else
					{
						requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, itemId);
					}
					break;

				case 3: // set Alarm sound
					if (!alarmAllowed)
					{
						break;
					}
					canWriteSettings = canWriteSettings();
					if (canWriteSettings)
					{
						checkStoragePermissionAndSet(ALARM_REQUEST_CODE, itemId);
					}
					else
					{
						requestWriteSettingsPermission(ALARM_REQUEST_CODE, itemId);
					}
					break;

				case 4: // Share Track

					if (!shareAllowed)
					{
						break;
					}

					String shareContent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							// Share text comes from buildNowPlayingText, with the app name as a
							// fallback when it is empty.
							shareContent = buildNowPlayingText(audioItem);
							if (shareContent.length() == 0)
							{
								shareContent =
									getString(R.string.listening_to,
											  AppInfo.getAppName(this, accentColor));
							}
							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareContent);
							startActivity(intent);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case 6: // Track Info
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							// The item is stashed before the progress dialog opens, because
							// onPrepareDialog reads it to start the fetch.
							pendingTrackItem = audioItem;
							showDialog(DIALOG_PROGRESS);
						}
					}
					return true;

				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio252347_activity_title);

		// The music_controls toolbar is inflated from a different layout per app type.

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			// The stub gets the radio controls layout before inflation. NO_ID keeps the inflated
			// view's own id, so findViewById(R.id.play) and the rest resolve inside it.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View stubInflated = stub.inflate();
			if (stubInflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
		{
			accentColor = AppInfo.getAccentColor(this);
		}

		boolean needTrackInfoDialog = false;

		// Restores the dialog, title and refresh state. A pending info fetch also means the track
		// info flow must resume.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			needTrackInfoDialog = showingTrackInfo;
			lastFailedHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				needTrackInfoDialog = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null)
		{
			// The auto-play extra is read only on a fresh launch, so recreation never replays it.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is not already loading, an expandable playlist is loaded from the saved
		// file and a fixed one is built from the resources here. When it is already loading, only
		// the flags are restored and the result is awaited by broadcast.
		if (!Radio252347_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio252347_track_types, R.array.Radio252347_track_files);

			if (playlistExpandable)
			{
				refreshNeeded = true;
				// The age limit is 0 while track info is to be restored, otherwise one day: 24 ×
				// 60 × 60 × 1000 = 86,400,000 ms.
				loadPlaylistFromFile(showingTrackInfo || needTrackInfoDialog ? 0 : 24 * 60 * 60 * 1000);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio252347/radio_playlist_8";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio252347_track_files,
						R.array.Radio252347_track_titles, R.array.Radio252347_track_descriptions,
						R.array.Radio252347_track_types);
				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaybackOrder();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();

				playlist = resourceExpander.build();

				refreshPlaylistAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio252347_track_types, R.array.Radio252347_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Radio252347_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd( this, contentAdLayout);

		// Records the display rotation at creation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to take the text color from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView).setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener()
				{
					@Override public final void onClick(DialogInterface dialog, int which)
					{
						// Clearing the flag on OK or cancel keeps the dialog from being reopened
						// after recreation.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;

			case DIALOG_PROGRESS:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override public final void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels the running fetch and forgets the
						// item.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;

							pendingTrackItem = null;

							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists; a spinner requested before the
		// menu existed is shown now.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	@Override public void onDestroy()
	{
		// Cancels the info fetch so its listener cannot show dialogs for a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
			case R.id.share:
				Intent shareIntent;

				String shareText = "";
				// With a current track in the service, the text is its now-playing text plus the
				// uri for remote items. For example, "Tune" and uri U give listening_to("Tune") +
				// " " + U. Otherwise the playlist's current item is used.
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String nowPlayingText = audioService.getNowPlayingText();
					if ((nowPlayingText != null && nowPlayingText.length() > 0) &&
						(!nowPlayingText.equals( getString(R.string.no_track)) ))
					{
						shareText = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						String format = shareText;
						if (format.length() > 0)
						{
							format += " ";
						}
						format += audioItem.uri;
						shareText = format;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						shareText = buildNowPlayingText(audioItem);
					}
				}
				// Falls back to the app name when no track text is available.
				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));

				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			case R.id.refresh:
				// Saves the scroll position before the playlist is rebuilt.
				saveListScroll();

				expandPlaylist();

				analyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.shuffle_mode_off:
				setPlaybackOrder( Playlist.ShuffleMode.SEQUENTIAL, null);
				// handled stays false so the superclass also processes the item.
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaybackOrder( Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.repeat_mode_off:
				// Repeat entries count as handled only when a playlist exists; otherwise the
				// superclass gets them.
				if (playlist != null)
				{
					setRepeatMode( Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			default:
				handled = false;
		}

		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override public void onPause()
	{
		super.onPause();

		// The scroll position and player state are saved each time the activity leaves the
		// foreground.
		saveListScroll();

		retainingInstance = false;
	}

	@Override protected void onPrepareDialog(int id, Dialog args)
	{
		super.onPrepareDialog(id, args);

		TextView textView;
		View textViewHeader;
		View view;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// Each optional section shows its heading, divider and text only when the text is
				// non-empty.
				if (showingTrackInfo && trackInfoView != null)
				{
					// Title

					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							textView.setText(trackInfoTitle);
						}
						else
						{
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					// Artist

					textViewHeader = trackInfoView.findViewById(R.id.artist_heading);
					view = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (textViewHeader != null) textViewHeader.setVisibility(View.VISIBLE);
						if (view != null) view.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (textViewHeader != null) textViewHeader.setVisibility(View.GONE);
						if (view != null) view.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					// Album

					textViewHeader = trackInfoView.findViewById(R.id.album_heading);
					view = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (textViewHeader != null) textViewHeader.setVisibility(View.VISIBLE);
						if (view != null) view.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (textViewHeader != null) textViewHeader.setVisibility(View.GONE);
						if (view != null) view.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					// Year

					textViewHeader = trackInfoView.findViewById(R.id.year_heading);
					view = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (textViewHeader != null) textViewHeader.setVisibility(View.VISIBLE);
						if (view != null) view.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (textViewHeader != null) textViewHeader.setVisibility(View.GONE);
						if (view != null) view.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					// Shoutcast

					textViewHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
					view = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (textViewHeader != null) textViewHeader.setVisibility(View.VISIBLE);
						if (view != null) view.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (textViewHeader != null) textViewHeader.setVisibility(View.GONE);
						if (view != null) view.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					// Description

					textViewHeader = trackInfoView.findViewById(R.id.description_heading);
					view = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (textViewHeader != null) textViewHeader.setVisibility(View.VISIBLE);
						if (view != null) view.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after the newly set text is laid
								// out.
								scrollView.post(new Runnable()
								{
									@Override public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (textViewHeader != null) textViewHeader.setVisibility(View.GONE);
						if (view != null) view.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
				break;

			case DIALOG_PROGRESS:
				final AudioItem item = pendingTrackItem;

				if (item != null)
				{
					// Live streams fetch stream stats, unless this uri failed last time, in which
					// case the dialog opens with empty stats.
					if (item.type.isLiveStream())
					{
						if (isNewFailedUrl(item.uri))
						{
							// Fetch the stream statistics, then show the dialog.

							pendingTrackItem = item;
							StreamInfoTask2.DownloadListener2 listener = new StreamInfoTask2.DownloadListener2() {
								@Override public void onStreamStats(StreamStats stats)
								{
									showTrackInfo(item, stats);
								}

								@Override
								public void onError(String uri, int code) {
									// Only IO and parse failures mark the uri as failed; other
									// error codes allow a retry next time.
									if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE) {
										lastFailedHtml = uri;
									}
									trackInfoTask = null;
									pendingTrackItem = null;
									removeDialog(DIALOG_PROGRESS);
									Toast.makeText(Radio252347.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
								}
							};
							StreamInfoTask2 shoutcastTask = new StreamInfoTask2(listener);
							trackInfoTask = shoutcastTask;
							shoutcastTask.execute(new String[]{item.uri});
						}
						else
						{
							showTrackInfo(item, StreamStats.empty());
						}
					}
					else
					{
						pendingTrackItem = item;
						TrackInfoListener listener = new TrackInfoListener() {
							@Override public void onTrackInfo(final TrackInfo info) {
								// A null info gives empty fields, and an empty title falls back to
								// the item's title.
								final String title = info != null ? info.title : "";
								final String album = info != null ? info.album : "";
								final String artist = info != null ? info.artist : "";
								final String year = info != null ? info.year : "";
								trackInfoTask = null;
								pendingTrackItem = null;
								removeDialog(DIALOG_PROGRESS);

								trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
								trackInfoAlbum = album;
								trackInfoArtist = artist;
								trackInfoYear = year;
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;

								showingTrackInfo = true;

								showDialog(DIALOG_TRACK_INFO);
							}
						};
						if (item.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							trackInfoTask = assetTask;
							try
							{
								String filename = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Asset items are opened under the playlist folder when it is set;
								// for example, folder "a" and file "b.mp3" open "a/b.mp3".
								String pathname = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(pathname)});
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the fetch is abandoned and the
								// progress dialog is removed on the next loop pass.
								e.printStackTrace();

								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override public final void run()
										{
											removeDialog(DIALOG_PROGRESS);
										}
									});
								}
							}
						}
						else
						{
							StreamInfoTask streamTask = new StreamInfoTask(listener);
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					// With no item, as when the dialog is restored with nothing pending, the
					// progress dialog is simply removed.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override public final void run()
							{
								removeDialog(DIALOG_PROGRESS);
							}
						});
					}
				}

				break;
		}
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case RINGTONE_REQUEST_CODE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case NOTIFICATION_REQUEST_CODE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case ALARM_REQUEST_CODE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override protected void onRestart()
	{
		super.onRestart();

		// For expandable playlists, the manager's status is re-read on return: EXPANDED triggers a
		// new expansion, SAVED reloads the file with the one-day limit, and any other status does
		// nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus playlistStatus = Radio252347_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else
			if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylistFromFile(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override protected void onRestoreInstanceState(Bundle stateBundle)
	{
		super.onRestoreInstanceState(stateBundle);
	}

	@Override public void onResume()
	{
		super.onResume();
	}

	@Override public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override public void onSaveInstanceState(Bundle saveState)
	{
		super.onSaveInstanceState(saveState);

		// Keys match those read back in onCreate; the scroll offset is read live from the open
		// dialog.
		if (pendingTrackItem != null)
			saveState.putParcelable("GettingTrackInfo", pendingTrackItem);

		saveState.putString("LastBad7Html", lastFailedHtml);
		saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		saveState.putString("TrackInfoTitle", trackInfoTitle);
		saveState.putString("TrackInfoAlbum", trackInfoAlbum);
		saveState.putString("TrackInfoArtist", trackInfoArtist);
		saveState.putString("TrackInfoYear", trackInfoYear);
		saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		saveState.putString("TrackInfoDescription", trackInfoDescription);
		saveState.putBoolean("StartProgressWhenActionReady", progressPending);
		saveState.putBoolean("NeedRefreshAction", refreshNeeded);
		saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		saveState.putString("StatusText", statusText);
	}

	@Override public void onStart()
	{
		super.onStart();

		sourceType = PodcastPreferences.getPlayerType(this);

		// bindRequested keeps a bind in flight from being repeated; onStop resets both flags after
		// unbinding.
		if (!playerBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered only when absent, and onStop nulls them, so each start
		// registers them once.
		if (audioServiceReceiver == null)
		{
			IntentFilter audioServiceLocalIntentFilter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
			audioServiceLocalIntentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceLocalIntentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
			audioServiceLocalIntentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
			audioServiceLocalIntentFilter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
			audioServiceLocalIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceLocalIntentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter messageFilter2 = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
			messageFilter2.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
			messageFilter2.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, messageFilter2);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter messageFilter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252347.PlaylistManager.broadcast.PLAYLIST_LOADED");
			messageFilter.addAction("com.mivorio.dev542436.app514676.Radio252347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			messageFilter.addAction("com.mivorio.dev542436.app514676.Radio252347.PlaylistManager.broadcast.PLAYLIST_SAVED");
			messageFilter.addAction("com.mivorio.dev542436.app514676.Radio252347.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			messageFilter.addAction("com.mivorio.dev542436.app514676.Radio252347.PlaylistManager.broadcast.ERROR");
			messageFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, messageFilter);
			}
		}

		// Syncs the controls now; the connection callback syncs them again once the service binds.
		syncPlayerUi();
	}

	@Override public void onStop()
	{
		super.onStop();

		// Saves the expandable playlist unless the manager is already saving.
		if (playlistExpandable && !Radio252347_PlaylistManager.isSaving(this))
		{
			savePlaylistToFile();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		stopBlinking();

		if (playerBound)
		{
			unbindService(playerConnection);
			playerBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressUpdater);
		}

		// Cached views are dropped so they are looked up again after restart.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override protected void onUserLeaveHint()
	{
	}

	@Override protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private void savePlaylistToFile()
	{
		Intent intent = new Intent("com.mivorio.dev542436.app514676.Radio252347.PlaylistManager.action.SAVE", null, this, Radio252347_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		// The playlist is set on the manager before the service starts, so the save writes this
		// list.
		Radio252347_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	// Starts playing the given track of this activity's playlist.

	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			// The current index is set on the activity's list first; the item itself is read
			// through the adapter, and nothing is sent without an item or a service.
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);

			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			// Clearing the cached title view makes syncPlayerUi set the title again from the
			// service.
			trackTitleView = null;

			// When unbound, the play intent also binds, and the connection callback then syncs the
			// controls.
			if (!playerBound)
			{
				bindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			// Already bound, so refresh the controls here.

			syncPlayerUi();
		}
	}

	private void syncPlayerUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				// The title is written only when the view is not yet cached, such as after
				// playTrack or onStop cleared it.
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int progress = audioService.getPosition();
				setTimeText(progress != -1 ? TimeFormatter.format(progress) : "0:00");

				if (audioService.isPlaying() && currentTimeView != null)
				{
					// Any queued update is removed before reposting, so only one once-per-second
					// chain runs.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
				setTimeText("0:00");

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void setTimeText(String timeText)
	{
		// Looked up lazily, so the time can be set before the controls are first found or after
		// onStop.
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}
}
