/*
 * Runs a radio playlist screen: it shows the playlist in a RecyclerView and drives a bound
 * AudioService by sending it intents, then redraws the play, pause, time and title controls from
 * the local broadcasts that service sends back. The playlist comes from resource arrays, either
 * built at once or expanded, loaded and saved by Radio252359_PlaylistManager, whose broadcasts
 * replace the playlist field and pass it to the service through syncPlaylist. onStart binds the
 * service and registers three receivers, and onStop undoes both and saves state, so the service
 * and broadcast handlers are live only between those two calls. Context menu actions on a row
 * cover track info dialogs, sharing, cache downloads and ringtone setting. The ringtone path keeps
 * permissionRequestCode and pendingTrackIndex across the asynchronous permission and settings
 * callbacks.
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

import com.mivorio.dev542436.app514676.Playlist.RepeatMode;
import com.mivorio.dev542436.app514676.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the play, pause and stop buttons, and as the adapter's listener
 * for row taps and row context menus.
 */
public class Radio252359
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean ready = true;
	/**
	 * Shared by every instance and used by isParentReachable with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation, and the Stopped and now-playing handlers compare it with the no_track
     * string.
     */
    private String statusText;
    private View trackInfoView;
    /**
     * The trackInfo fields are filled by fillTrackInfo, shown by onPrepareDialog for dialog 2, and
     * carried across recreation by onSaveInstanceState and onCreate.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog's scroll view, restored after layout so a recreated dialog
     * reopens at the same place.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog to
     * start the fetch, and cleared when results arrive or the fetch fails or is cancelled. When
     * onCreate restores it, the playlist reload uses a max age of 0.
     */
    AudioItem pendingAudioItem;
    /**
     * The running metadata fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * URI of the last live stream whose stats fetch failed with an I/O or parse error.
     * isNewBadHtml rejects that URI, so asking again shows empty stats at once instead of
     * refetching. It is volatile because the error callback writes it.
     */
    volatile String lastBadHtml;
	/**
	 * True when the track resources need expanding through the playlist manager. It is saved
	 * across recreation, and only then do onRestart reload and onStop save.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshList or onServiceConnected starts track 0 once and then clears the flag.
	 */
	private boolean autoPlayPending;
	private boolean retainedInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records a refresh-progress request made before the options menu exists, so
	 * onCreateOptionsMenu can replay it once refreshItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item. It is true for expandable playlists and
	 * survives recreation.
	 */
	private boolean needRefreshAction;
	private PlayerType streamType = PlayerType.STREAM;

    /**
     * Dispatches on the view id. A null view or an unknown id does nothing.
     */
    @Override public void onClick(View v)
    {
		if (v != null)
		{
        	int id = v.getId();
        	if (id == R.id.play)
        	{
                // Play hands the whole playlist to the service first, so the index in the intent
                // refers to it. The index is the playlist's current one, or 0 when there is no
                // playlist.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
			else
            if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
			else
			if (id == R.id.stop)
			{
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
			else
            if (id == R.id.prev)
            {
                // Only when the service is playing this playlist do previous and next go to the
                // service. Otherwise just the local cursor moves and the list is redrawn, so the
                // highlighted row changes without starting playback.
                if (isPlayingCurrentPlaylist())
                {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
			else
            if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else
            if (id == R.id.indicator_shuffle)
            {
            	// Toggles between the two shuffle modes and names the new mode in a toast.
            	if (getPlaylistMode() == ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else
            if (id == R.id.indicator_repeat)
            {
                // Cycles repeat OFF → ONE_TRACK → ALL_TRACKS → OFF, treating a missing playlist or
                // mode as OFF. Example: ONE_TRACK moves to ALL_TRACKS with the "repeating all
                // songs" toast.
                RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;
                switch (repeatMode)
                {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

	/**
	 * The seek bar is looked up again if needed, because onStop clears the cached reference.
	 */
	void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeText("0:00");
	}

	int appAccentColor = -1;
	/**
	 * True only when the service exists and its playlist is the same as this one by
	 * isSamePlaylist. Service-only commands, the control state and the audio broadcast handler all
	 * depend on it.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	public class AudioCacheServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
    private boolean shareActionVisible = true;

	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * A null TelephonyManager counts as having phone service. Only a device reporting
	 * PHONE_TYPE_NONE returns false, which blocks the ringtone entry and the ringtone type in
	 * setRingtone.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Before Android M, settings writing needs no runtime grant, so the method returns true there.
	 */
	private boolean canWriteSettings()
	{
		boolean haveAccess = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			haveAccess = Settings.System.canWrite(this);
		return haveAccess;
	}

	/**
	 * The code and index are stored first because, when the permission is missing, the request
	 * ends in onRequestPermissionsResult, which reads pendingTrackIndex. Request codes 1, 2 and 3
	 * map to ringtone, notification and alarm sound.
	 */
	private void requestWritePermission(int requestCode, int trackIndex)
	{
		int result;
		this.permissionRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (result != PackageManager.PERMISSION_GRANTED)
		{
			// When the system asks for a rationale, a confirmation comes first. OK requests the
			// permission with the stored code, while Cancel, any other button or dismissal clears
			// both pending values to -1.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio252359.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Radio252359.this.permissionRequestCode);
							break;
						default:
						// Any button other than positive falls through to the negative case and
						// drops the pending request.
						case DialogInterface.BUTTON_NEGATIVE:
							Radio252359.this.permissionRequestCode = -1;
							Radio252359.this.pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						Radio252359.this.permissionRequestCode = -1;
						Radio252359.this.pendingTrackIndex = -1;
					}
				});
			}
			else
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
		}
		else
		{
			// Permission already granted: set the sound at once and clear the pending values,
			// since no callback will follow.
			switch (requestCode)
			{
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
			this.permissionRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Opens the system screen for changing system settings for this package. The answer comes back
	 * in onActivityResult under request code 50, which continues into requestWritePermission with
	 * the stored code and index.
	 */
	private void requestSettingsPermission(int requestCode, int trackIndex)
	{
		this.permissionRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev542436.app514676"));
					startActivityForResult(intent, 50);
					break;
				default:
				case DialogInterface.BUTTON_NEGATIVE:
					Radio252359.this.permissionRequestCode = -1;
					Radio252359.this.pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				Radio252359.this.permissionRequestCode = -1;
				Radio252359.this.pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * onCreateItemContextMenu adds items with the row position as item id and the action as group
	 * id, so the group chooses the action and id is the playlist index. An id of -1 and unknown
	 * groups go to the superclass, and handled groups return true.
	 */
	@Override public boolean onContextItemSelected(MenuItem item)
	{
		int id;

		id = item.getItemId();
		if (id != -1)
		{
			int groupId = item.getGroupId();
			switch (groupId)
			{
			// Each sound type needs its allowed flag. If settings are already writable it goes
			// straight to the storage permission step, otherwise the settings screen comes first.
			case 1:	// Ringtone
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
						requestWritePermission(1, id);
					else
						requestSettingsPermission(1, id);
				}
				break;
			case 2:	// Notification sound
				if (notificationAllowed)
				{
					if (canWriteSettings())
						requestWritePermission(2, id);
					else
						requestSettingsPermission(2, id);
				}
				break;
			case 3:	// Alarm sound
				if (alarmAllowed)
				{
					if (canWriteSettings())
						requestWritePermission(3, id);
					else
						requestSettingsPermission(3, id);
				}
				break;
			case 4:	// Share
				if (shareAllowed)
				{
					Intent sendIntent = null;
					int errorRes = 0;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null)
						{
							String text = buildNowPlayingText(audioItem);
							// Falls back to a generic "listening to" line naming the app.
							if (text.length() == 0)
								text = getString(R.string.listening_to, AppInfo.getAppName(this, appAccentColor));
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
							errorRes = R.string.error_could_not_get_selected_item;
					}
					else
						errorRes = R.string.error_no_playlist;
					if (errorRes != 0)
						Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
					if (sendIntent != null)
						startActivity(sendIntent);
				}
				break;
            case 6:	// Track info
            	if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
					{
						// The fetch is not started here. onPrepareDialog for dialog 3 reads
						// pendingAudioItem and starts it.
						pendingAudioItem = audioItem;
						showDialog(3);
					}
                }
                break;
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
						String filePath = audioItem.uri;
						// Download and autoplay, only for downloadable items that are not live
						// streams. A PLAY intent for AudioService, carrying the track index,
						// player type, playlist id, manager prefix, optional title and a nested
						// PendingIntent that reloads the saved playlist, is wrapped in a
						// PendingIntent that the cache service fires when the download finishes.
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
							// A fresh request code for each PendingIntent keeps getService with
							// flags 0 from returning an older matching PendingIntent. That older
							// one would keep its old extras, such as another track index.
							int nextRequest = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent startIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.PLAY", null, this, AudioService.class);
                            startIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", id);
                            startIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null)
                                startIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_ID", currentPlaylist.id);
                            startIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_MANAGER_PREFIX", Radio252359_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                startIntent.putExtra("com.mivorio.dev542436.app514676.extra.TITLE", title);
                            Intent loadIntent = Radio252359_PlaylistManager.buildLoadIntent(this, FILENAME_PLAYLIST);
                            startIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent startPendingIntent = PendingIntent.getService(this, nextRequest, startIntent, 0);
                            if (startPendingIntent != null)
                            {
                                // Uses the bound cache service when present, otherwise sends the
                                // same request as a DOWNLOAD intent with AUTOPLAY set.
                                if (audioCacheService != null)
                                    audioCacheService.startDownload(filePath, false, true, startPendingIntent);
								else
								{
									Intent cacheIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", filePath);
									cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY_INTENT", startPendingIntent);
									startService(cacheIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
					{
						String filePath = audioItem.uri;
						// Plain download without autoplay. The same downloadable, not-live check
						// applies, and the same fallback is used when the cache service is not
						// bound.
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
								audioCacheService.download(filePath);
							else
							{
								Intent serviceIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", filePath);
								serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service. There is no intent fallback here.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				break;
			case 14:
			case 15:
				playTrack(id);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop act only when this row is the service's current track in this
				// playlist. They also turn off the service's autoplay.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			case 18:
                boolean ok = false;
				if (audioService != null && playlist != null)
				{
                    // When the row is the track now playing, playback stops before its cache size
                    // is reset to 0. For other rows only the size is reset. The list is redrawn
                    // only when something changed.
                    boolean modCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
					if (modCurrent)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setSize(playlist.getUri(id), 0);
                        ok = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setSize(playlist.getUri(id), 0);
                        ok = true;
                    }
                }
				if (ok)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
				break;
			case 19:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
					{
						// Deletes the cached copy of the row's URI, through the bound service or a
						// DELETE intent.
						if (audioCacheService != null)
							audioCacheService.delete(audioItem.uri);
						else
						{
							Intent serviceIntent = new Intent("com.mivorio.dev542436.app514676.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.FROM_URI", audioItem.uri);
							startService(serviceIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
		}
		else
			return super.onContextItemSelected(item);
		
		return true;
	}

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// preload reads the cache index file before switchTo selects this screen's state file,
			// so the index is in place when the state file is applied.
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.preload(FILENAME_CACHE_INDEX);
			audioCacheService.switchTo(FILENAME_CACHE_STATE);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			trackInfoLoader = null;
		}
	};

	public class SetRingtoneReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else
			if ("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// The autoplay test and both modes are read before the playlist field is replaced,
			// because they depend on the old playlist. Carrying repeat and shuffle across keeps
			// the user's choices after a reload.
			if ("com.mivorio.dev542436.app514676.Radio252359.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// True when the service has no playlist or is already on this one. In that case
				// the loaded playlist is handed to the service as well.
				boolean autoPlay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio252359_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service's playlist is reconciled before the list is redrawn and the
					// result saved, so the highlighted row and the saved file agree with what is
					// playing.
					syncPlaylist(Radio252359.this, playlist);
					refreshList();
					savePlaylist();
					if (autoPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					syncPlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
						startBlink();
				}
			}
			else if ("com.mivorio.dev542436.app514676.Radio252359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so the resources are expanded instead.
				loadPlaylistFromResources();
			}
			else if ("com.mivorio.dev542436.app514676.Radio252359.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean autoPlay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio252359_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // Same takeover as the loaded case but without savePlaylist, since the expand
                    // request already asked the manager to save after expanding. The refresh
                    // progress ends either way.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Radio252359.this, playlist);
                    refreshList();
                    if (autoPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
				hideRefreshAction();
            }
			else if ("com.mivorio.dev542436.app514676.Radio252359.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev542436.app514676.Radio252359.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws for a name that is not a PlaylistStatus constant. Only
					// ERROR_EXPANDING has an effect, which is ending the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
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

	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	// Brings the service's playlist in line with a freshly loaded one, keeping the current track if it is still there
	static void syncPlaylist(Radio252359 activity, Playlist loadedPlaylist)
	{
		if (activity.audioService != null && loadedPlaylist != null)
		{
			Playlist playingPlaylist = activity.audioService.getPlaylist();
			if (playingPlaylist != null)
			{
				Playlist.prepare();
				// When the service still holds the activity's own playlist object, the loaded one
				// just replaces it. A different playlist that is not the same one returns without
				// touching the service.
				if (!playingPlaylist.equals(activity.playlist))
				{
					if (!playingPlaylist.isSamePlaylist(loadedPlaylist))
						return;
					// The service's index is trusted only if the item there matches the service's
					// current item. Otherwise the current item is searched in the loaded list by
					// item, then by URI. Example: a stale index of -1 with the current item at
					// position 5 of the loaded list gives 5.
					int index = playingPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(playingPlaylist.getItem(index), activity.audioService.getCurrentItem()))
					{
						AudioItem currentItem = activity.audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1)
								index = loadedPlaylist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}
					// An index that is not valid, such as -1 when the item is gone, leaves the
					// loaded playlist's own current index unchanged.
					if (loadedPlaylist.isValidIndex(index))
						loadedPlaylist.setCurrentIndex(index);
				}
				loadedPlaylist.playerState = activity.audioService.getState();
			}
			activity.audioService.setPlaylist(loadedPlaylist);
			activity.audioService.playerType = 3;
		}
	}

	/**
	 * Reconciles the cache service's entries for the playlist with files on disk and with playback
	 * state. It returns whether the list needs redrawing. All reads go through activity, which
	 * must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
	{
		Radio252359 activity;

		@Override
		protected final void onCancelled()
		{
		}
    
		@Override
		protected final Boolean doInBackground(Object ... params)
		{
			boolean refreshNeeded = false;
			
			if (activity.playlist != null && activity.audioCacheService != null)
			{
	        	// Cached flags are verified only when caching is enabled. With caching off, every
	        	// cached or downloaded entry fails verification.
	        	boolean wifiCacheAllowed = CacheSettings.isCacheEnabled();
	        	boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
		        
		        if (activity.audioService != null)
		        {
		        	boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
		        	// When the service plays another playlist, rows are compared against an empty
		        	// item instead of null, so no row counts as current.
		        	AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
		        	
			        int count = activity.playlist.size();
				
					// Checks isCancelled on every pass, so cancel(true) from onStop ends the loop
					// early.
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null)
						{
							String track = audioItem.uri;
				        	boolean isCurrent = (audioItem.isSameAs(currentItem));
				            if (activity.audioCacheService.hasEntry(track))
				            {
				        		boolean verified;
				            	CacheItem cacheItem = activity.audioCacheService.getItem(track);
				        		// A cached entry whose file is gone loses its flag. A DOWNLOADED
				        		// entry gets the flag if its file exists and drops back to NONE if
				        		// not, and both outcomes count as a change.
				        		if (cacheItem.cached)
				        		{
				        			verified = (wifiCacheAllowed && isCachedFile(activity, cacheItem.fileName));
				        			if (verified != true)
				        			{
				        				activity.audioCacheService.setFlag(track, false);
				        				refreshNeeded = true;
				        			}
				        		}
				        		else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
				        		{
				        			verified = (wifiCacheAllowed && isCachedFile(activity, cacheItem.fileName));
				        			if (verified == true)
				        				activity.audioCacheService.setFlag(track, true);
				        			else
				        				activity.audioCacheService.setState(track, CacheItem.CacheState.NONE);
				        			refreshNeeded = true;
				        		}
				        		CacheItem.CacheState state = cacheItem.state;
					        	// With auto-download on, QUEUED entries for downloadable, non-live
					        	// items start downloading. Otherwise a PLAYING or STREAMING entry
					        	// that is not the service's current track is marked STOPPED.
					        	if (downloadEnabled && state == CacheItem.CacheState.QUEUED)
				                {
				                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				                    	activity.audioCacheService.download(audioItem.uri);
				                }
					        	else
					        	if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrent))
					        	{
				        			activity.audioCacheService.setState(track, CacheItem.CacheState.STOPPED);
				        			refreshNeeded = true;
					        	}
				            }
				            // The current row's state is then set from the service: STREAMING or
				            // PLAYING while playing, PAUSED while paused.
				            if (isCurrentPlaylist)
				            {
					            if (isCurrent)
					            {
					            	if (activity.audioService.isPlaying())
					            	{
						            	if (activity.audioService.isStreaming())
						            		activity.audioCacheService.setState(track, CacheItem.CacheState.STREAMING);
					            		else
					            			activity.audioCacheService.setState(track, CacheItem.CacheState.PLAYING);
						            	refreshNeeded = true;
					            	}
					            	else if (activity.audioService.isPaused())
		            				{
		            					activity.audioCacheService.setState(track, CacheItem.CacheState.PAUSED);
			            				refreshNeeded = true;
		            				}
					            }
				            }
						}
				    }
		        }
		        else
		        {
			        int count = activity.playlist.size();
				
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null)
						{
							String track = audioItem.uri;
				            if (activity.audioCacheService.hasEntry(track))
				            {
				        		boolean verified;
				            	CacheItem cacheItem = activity.audioCacheService.getItem(track);
				        		if (cacheItem.cached)
				        		{
				        			verified = (wifiCacheAllowed && isCachedFile(activity, cacheItem.fileName));
				        			if (verified != true)
				        			{
				        				activity.audioCacheService.setFlag(track, false);
				        				refreshNeeded = true;
				        			}
				        		}
				        		else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
				        		{
				        			verified = (wifiCacheAllowed && isCachedFile(activity, cacheItem.fileName));
				        			if (verified == true)
				        				activity.audioCacheService.setFlag(track, true);
				        			else
				        				activity.audioCacheService.setState(track, CacheItem.CacheState.NONE);
				        			refreshNeeded = true;
				        		}
				            }
						}
				    }
		        }
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}
	                
			return refreshNeeded;
		}
		
		/**
		 * Runs on the main thread, and the list is redrawn only for an uncancelled run that
		 * reported a change.
		 */
		@Override
		protected final void onPostExecute(Boolean result)
		{
			if (!isCancelled())
			{
				if (result == true && activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private CacheSyncTask cacheTask;

	private int toolbarColor;
	private int toolbarThemeColor = -536870913;
	private int toolbarAccentColor = -536870913;

	/**
	 * An accent of -1 means the text color is taken from the toolbar theme. If that theme
	 * attribute is missing, the previous toolbarThemeColor is kept. The accent color is then
	 * derived from the chosen text color, and the result tints the play, pause and stop icons and
	 * colors the title and time text.
	 */
	private void applyThemeColors(int accentColor)
	{
		if (accentColor == -1)
		{
			int themeAttributeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeAttributeId != 0)
			{
				Context themedContext = ThemeUtils.getThemedContext(this, themeAttributeId);
				toolbarThemeColor = ThemeUtils.getTextColor(themedContext);
			}
		}
		else
			toolbarThemeColor = accentColor;

		toolbarAccentColor = toolbarThemeColor;

		int themeAttributeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeAttributeId != 0)
		{
			Context themedContext = ThemeUtils.getThemedContext(this, themeAttributeId);
			toolbarAccentColor = ThemeUtils.getAccentColor(themedContext, toolbarThemeColor);
		}
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null)
			playImage.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null)
			pauseImage.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);

		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null)
			titleText.setTextColor(toolbarThemeColor);

		TextView timeText = (TextView)findViewById(R.id.time_current);
		if (timeText != null)
			timeText.setTextColor(toolbarThemeColor);

		ImageView stopImage = (ImageView)findViewById(R.id.stop);
		if (stopImage != null)
			stopImage.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
	}
	private TrackInfoLoader trackInfoLoader;

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio252359_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Request code 50 comes from the settings screen opened by requestSettingsPermission. If the
	 * grant now holds and a request is pending, it moves on to the storage permission step.
	 * Otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case 50:
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && pendingTrackIndex != -1)
					requestWritePermission(permissionRequestCode, pendingTrackIndex);
			}
			else
			{
				permissionRequestCode = -1;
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

	@Override public void onCreate(Bundle savedInstanceState)
	{
		boolean startPlaying;

		super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252359_activity_title);

		// The stub is filled with the radio controls layout. NO_ID keeps the inflated root's own
		// id, and the stub is hidden if nothing was inflated.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controls = controlsStub.inflate();
			if (controls == null)
				controlsStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appAccentColor == -1)
			appAccentColor = AppInfo.getAccentColor(this);

		startPlaying = false;
		// Restores the dialog and status state. A visible info dialog or a pending fetch sets
		// startPlaying, which makes the reload below pass a max age of 0 instead of one day.
		if ( savedInstanceState != null )
		{
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            startPlaying = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if ( pendingAudioItem != null )
            {
                startPlaying = true;
            }

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if ( statusText != null )
            {
                setTrackTitle(statusText);
            }
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}	
		
		Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreation after rotation does not
        // start the track again.
        if ( intent != null && savedInstanceState == null )
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

		autoPlayPending = false;
		// If the manager is not already loading, an expandable playlist is loaded through it and
		// arrives later by broadcast. A non-expandable one is built from the resource arrays now
		// and shown at once.
		if ( Radio252359_PlaylistManager.isLoading(this) != true )
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio252359_track_types, R.array.Radio252359_track_files);
			if ( playlistExpandable )
			{
				needRefreshAction = true;
				// One day is 1000 × 60 × 60 × 24 = 86,400,000 ms.
				loadPlaylist(showingTrackInfo || startPlaying ? 0 : 1000 * 60 * 60 * 24);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				
				expander.name = "Radio252359/radio_playlist_20";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, 
						R.array.Radio252359_track_files, 
						R.array.Radio252359_track_titles, 
						R.array.Radio252359_track_descriptions, 
						R.array.Radio252359_track_types);
				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				
				refreshList();
			}
		}
		else
		{
			// A load is already running, so only the flags are set up and the refresh progress is
			// shown. needRefreshAction is recomputed only on a fresh start because otherwise it
			// was restored.
			if ( savedInstanceState == null )
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio252359_track_types, R.array.Radio252359_track_files);
				needRefreshAction = playlistExpandable;
			}

			if ( Radio252359_PlaylistManager.isLoading(this))
				showRefreshAction();
		}

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
		LinearLayout rootView = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, rootView);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null )
        	lastRotation = display.getRotation();
		// Applies theme-derived colors until onToolbarSwatchReady supplies a foreground color.
		applyThemeColors(-1);
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override public void onDestroy()
	{
		// Cancels any running metadata fetch and drops references to the pending item and the
		// service as the activity goes away.
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingAudioItem = null;
		audioService = null;
		super.onDestroy();
	}

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the path
     * the service gives for that name.
     */
    static boolean isCachedFile(Radio252359 activity, String fileName)
    {
    	if (activity.audioCacheService != null)
    	{
			if (fileName != null && fileName.length() > 0)
			{
	        	String filePath = activity.audioCacheService.getCachePath(fileName);
				File file = new File(filePath);
				if (file.exists())
					return true;
			}
    	}
    	return false;
    }

	private void loadPlaylistFromResources()
    {
        Intent serviceIntent = new Intent("com.mivorio.dev542436.app514676.Radio252359.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio252359_PlaylistManager.class);

        // Seeds the manager's current playlist with a named, empty playlist carrying the current
        // shuffle mode. The EXPAND request then passes the resource array ids, asks for a save
        // afterwards, and reports back with PLAYLIST_EXPANDED.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		
		expander.name = "Radio252359/radio_playlist_20";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
        Radio252359_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252359_track_files);
        serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252359_track_titles);
		serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252359_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252359_track_types);
        serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
		showRefreshAction();
    }

	private void savePlaylist()
	{
		Intent serviceIntent = new Intent("com.mivorio.dev542436.app514676.Radio252359.PlaylistManager.action.SAVE", null, this, Radio252359_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
		// The manager saves its own current playlist, so this playlist is set there before the
		// SAVE request starts.
		Radio252359_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	private void loadPlaylist(long maxAge)
	{
		// maxAge is in milliseconds and is passed to the manager with the saved file name. The
		// result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent serviceIntent = new Intent("com.mivorio.dev542436.app514676.Radio252359.PlaylistManager.action.LOAD", null, this, Radio252359_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
		serviceIntent.putExtra("com.mivorio.dev542436.app514676.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}
    
	private void refreshList()
	{
        if (recyclerView != null)
        {
        	// The adapter is created on the first call and only given the new playlist after that,
        	// so the RecyclerView keeps one adapter.
        	if (recyclerView.getAdapter() == null)
        	{
                RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252359);
                recyclerView.setAdapter(adapter);
            }
        	else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
			restoreListPosition();
            if (playlist != null && audioService != null)
            {
                // A requested track plays only if the service is stopped, or paused on another
                // playlist, and the request is cleared either way so it runs once. Example: with
                // AutoPlayTrack 2 while another playlist is playing, nothing starts and
                // autoPlayTrack becomes -1.
                if (autoPlayTrack >= 0)
                {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                }
                else if (autoPlayPending)
                {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                        playTrack(0);
                }
                autoPlayPending = false;
            }
        }
	}

	/**
	 * Item ids carry the row position and group ids the action, matching onContextItemSelected.
	 * Only a valid position gets a menu, and the info entry needs a non-null item.
	 */
	@Override public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		AudioItem audioItem;
		
		audioItem = null;
		
		if (playlist != null && playlist.isValidIndex(position))
		{
			audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry also needs phone service, which setRingtone checks again.
			if (ringtoneAllowed && hasPhoneService())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			
			if (notificationAllowed)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			
			if (alarmAllowed)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareAllowed)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0)
			return;

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

    @Override
	protected boolean isDetailActivity()
	{
        return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item stays on the toolbar when shareActionVisible is set and is removed
        // otherwise.
        if (shareActionVisible)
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
		// The refresh item is kept only when needed. A progress request made before the menu
		// existed is replayed now that refreshItem is known.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshAction();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		
		handled = false;
		
		switch (item.getItemId())
		{
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        	break;
        case R.id.refresh:
            // The scroll position is stored before re-expanding, so refreshList can restore it
            // when the new list arrives.
            saveListState();
            loadPlaylistFromResources();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
		case R.id.repeat_mode_all:
			if (playlist != null)
            {
                RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
        case R.id.repeat_mode_off:
			if (playlist != null)
            {
                RepeatMode repeatMode = RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        	break;
		case R.id.repeat_mode_single:
			if (playlist != null)
            {
                RepeatMode repeatMode = RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
			break;
		case R.id.share:
            // Prefers the service's now-playing text unless it is the no_track placeholder, and
            // adds the URI for a remote item. Otherwise it uses the local current item, and
            // finally the generic line naming the app.
            String shareText = "";
           	if (audioService != null && audioService.hasCurrentTrack())
            {
				String trackTitle = audioService.getNowPlayingText();
    			if (trackTitle != null && trackTitle.length() > 0
					&& !trackTitle.equals(getString(R.string.no_track)))
        			shareText = getString(R.string.listening_to, trackTitle);
    			AudioItem currentAudioItem = audioService.getCurrentItem();
    			if (currentAudioItem != null && currentAudioItem.isRemote())
                {
                    if (shareText.length() > 0)
                        shareText += " ";
                    shareText += currentAudioItem.uri;
                }
            }
			else if (playlist != null && playlist.getCurrentIndex() != -1)
        		shareText = buildNowPlayingText(playlist.getCurrentItem());
        	if (shareText.length() == 0)
        		shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appAccentColor));
			
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(sendIntent);
			handled = true;
			break;
		// Both shuffle cases leave handled false, so the item is also passed to the superclass.
		case R.id.shuffle_mode_off:
			setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
        case R.id.stop:
            if (audioService != null)
            {
            	Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    			startService(serviceIntent);
            }
	        handled = true;
            break;
		}
		
		if (!handled)
			handled = super.onOptionsItemSelected(item);
		return handled;
	}

    private boolean isNewBadHtml(String uri)
    {
        // Returns false for a null URI or for the URI recorded in lastBadHtml.
        if (uri != null && !uri.equals(lastBadHtml))
            return true;
        return false;
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

			// Every broadcast is ignored unless the service is playing this activity's playlist.
			// Otherwise another screen's playback would change these controls.
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED".equals(action))
            {
				String stateName = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.STATE");
				intent.getIntExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 0);
				// valueOf turns the state name back into the enum. It throws for a null or unknown
				// name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                // Preparing shows the new title and the pause button, stops any blinking and
                // resets the progress to zero.
                case Preparing:
                    if (audioService != null)
				        setTrackTitle(audioService.getNowPlayingText());
                    updateControls(true);
					stopBlink();
	                if (seekBar != null)
	                	seekBar.setProgress(0);
					setTimeText("0:00");
                    break;

				// Stopped resets progress and shows play. The title is cleared unless it already
				// shows the no-track text.
				case Stopped:
					resetSeekBar();
                    updateControls(false);
					stopBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
                    break;

				// Playing goes through syncPlaybackUi, which also restarts the one-second progress
				// updater.
				case Playing:
                    syncPlaybackUi();
					updateControls(true);
					stopBlink();
					break;

				// Paused shows play and makes the time text blink.
				case Paused:
                    updateControls(false);
					startBlink();
					break;

                default:
                    break;
                }
                // The list is redrawn after every state change, so the rows show the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
	            	adapter.notifyDataSetChanged();
            }
        	else
        	if ("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
            		int seekPosition = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
                	seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
                else
                {
            		int seekPosition = intent.getIntExtra("com.mivorio.dev542436.app514676.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
            }
        	else
            if ("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            	// Empty text becomes the no-track message. While stopped, any other text is
            	// blanked unless the title already shows no-track.
            	String nowPlayingText = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
            }
			else
            if ("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else
			if ("com.mivorio.dev542436.app514676.broadcast.ERROR".equals(action))
			{
				// Errors replace the title line when a message is present.
				String errorMessage = intent.getStringExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
        }
    }

	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// The UI is brought in line with the service first, and blinking resumes if it is
			// paused on this playlist.
			syncPlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
				startBlink();

			if (playlist != null && audioService != null)
			{
				Playlist playingPlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, receives this playlist with
				// autoplay off. If it already holds the same playlist, the activity and adapter
				// adopt the service's instance so both work on one object. A different non-empty
				// playlist is left alone.
				if (playingPlaylist == null || playingPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(playingPlaylist))
				{
					playlist = playingPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (audioAdapter != null)
						audioAdapter.setPlaylist(playingPlaylist);
				}

				// Unlike refreshList, a pending autoplay here starts without checking the service
				// state. Both pending markers are cleared.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	private void syncPlaybackUi()
	{
		if (audioService != null && isPlayingCurrentPlaylist())
		{
			// The title is rewritten only when the title view reference is null. playTrack clears
			// it for that reason, so the next sync shows the new track.
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				// A position of -1 is shown as "0:00".
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null)
				{
					// Any queued updater run is removed before posting, so only one chain of
					// one-second updates runs.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else
				setTimeText("0:00");
			updateControls(audioService.isPlaying());
		}
	}

	static void stopBlink(Radio252359 activity)
	{
		// The view is set visible again because blinking may have left it invisible.
		if (activity.blinkController != null && activity.timeCurrentView != null)
		{
			activity.blinkController.stop();
			activity.timeCurrentView.setVisibility(TextView.VISIBLE);
		}
	}

	private void stopBlink()
	{
		stopBlink(this);
	}

	static void startBlink(Radio252359 activity)
	{
		if (activity.blinkController != null)
			activity.blinkController.start();
	}

	private void startBlink()
	{
		startBlink(this);
	}

	private final Handler handler = new Handler();
	/**
	 * Each run shows the position and posts itself again after 1000 ms while playing. When
	 * playback stops the chain ends, and syncPlaybackUi starts a new one.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
						setTimeText(TimeFormatter.format(position));
					else
					{
						setTimeText("0:00");
					}
					
					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);
	
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is looked up through the adapter, so position must be an adapter position.
		// Without an adapter item or a service, only the local index changes.
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (audioItem != null)
		{
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.TRACK_INDEX", position);
                startService(serviceIntent);
	
	            trackTitleView = null;
	            
	            // Binds with the same intent if not yet bound. onServiceConnected then syncs the
	            // UI, and otherwise it syncs now.
	            if (!serviceBound)
				{
					serviceBinding = true;
					bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else
					syncPlaybackUi();
			}
		}
	}

	/**
	 * Starts false, so the first blink tick hides the time text.
	 */
	private boolean blinkVisible = false;
	/**
	 * Each tick toggles the time view's visibility. stopBlink stops it and leaves the time visible.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable()
	{
		@Override public void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkVisible ? TextView.VISIBLE : TextView.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void showConfirmDialog(String questionText, final DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and tells them apart by the which argument.
		new AlertDialog.Builder(this)
				.setMessage(questionText)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Uses the track index stored by requestWritePermission. grantResults is empty when the
		// request is interrupted, which the length check covers. Both pending values are cleared
		// after every result, including codes handled by the superclass.
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void setRingtone(int trackIndex, int type)
	{
		// Checks run in this order: external storage mounted, playlist present, index valid, not a
		// live stream, and phone service for the ringtone type. Each failure shows its own toast
		// and stops.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem audioItem;

				audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// SetRingtoneService gets the item, the playlist folder and the ringtone type,
					// and reports through the broadcasts SetRingtoneReceiver listens for.
					Intent serviceIntent = new Intent(this, SetRingtoneService.class);
					serviceIntent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_ITEM", audioItem);
					serviceIntent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					serviceIntent.putExtra("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_TYPE", type);
					startService(serviceIntent);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
	 * for any other value.
	 */
	private String ringtoneTypeName(int type)
	{
		int typeNameId;
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			typeNameId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeNameId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			typeNameId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(typeNameId);
	}

	@Override protected void onRestart()
	{
		super.onRestart();
		// For expandable playlists, an EXPANDED status re-expands from resources and SAVED reloads
		// with a one-day max age. Other statuses do nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio252359_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				loadPlaylistFromResources();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(1000 * 60 * 60 * 24);
		}
	}

	@Override public Object onRetainCustomNonConfigurationInstance()
	{
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
    }

    @Override public void onResume()
	{
		super.onResume();
	}

    @Override public void onPause()
	{
		super.onPause();
		// Stores the list position on every pause, so restoreListPosition can scroll back after a
		// reload.
		saveListState();
		retainedInstance = false;
	}

    @Override protected void onUserLeaveHint()
	{
	}

	private int lastRotation = -1;

	@Override public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout rootView = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, rootView);
	}

	@Override public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
        if (pendingAudioItem != null)
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog's live view only while the info dialog is
        // showing. Otherwise the key is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

	private void restoreListPosition()
	{
		int visibleItem = 0;

		// The first row stored by saveListState, or 0 when none was stored, is scrolled into view.
		SharedPreferences persistedState = getPreferences(MODE_PRIVATE);
		if (persistedState != null)
		{
			visibleItem = persistedState.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(visibleItem);
		}

	}

	private void saveListState()
	{
		if (layoutManager != null)
		{
			// Stores the first fully visible row, with -1 (no row fully visible) stored as 0. When
			// a playlist exists it also stores the playback state name and current index. commit
			// writes synchronously.
			int visibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (visibleItem == -1)
				visibleItem = 0;

			SharedPreferences persistedState = getPreferences(MODE_PRIVATE);
			if (persistedState != null)
			{
				SharedPreferences.Editor editor = persistedState.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", visibleItem);

					if ( playlist != null )
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, which may be the same
	 * object. It then stores the mode name under PLAYLIST_MODE. Button clicks pass a toast text
	 * and menu items pass null.
	 */
	private void setPlaylistMode(ShuffleMode shuffleMode, String modeName)
	{
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		Playlist playingPlaylist;
		if (audioService != null)
			playingPlaylist = audioService.getPlaylist();
		else
			playingPlaylist = null;
		if (playingPlaylist != null)
			playingPlaylist.shuffleMode = shuffleMode;

		SharedPreferences persistedState;
		persistedState = getPrefs();
		if (persistedState != null)
		{
			SharedPreferences.Editor editor = persistedState.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (modeName != null && modeName.length() > 0)
			showToast(modeName);
	}

	/**
	 * The cache index file name is not prefixed with this activity's name, unlike the cache state
	 * and playlist file names.
	 */
	private static final String FILENAME_CACHE_INDEX = "audio_cache.dat";
	private static final String FILENAME_CACHE_STATE = "Radio252359_cache.dat";
	private static final String FILENAME_PLAYLIST = "Radio252359_playlist.json";
	private Toast toast = null;
	
	/**
	 * One Toast is reused, so rapid mode changes replace its text instead of queuing several
	 * toasts.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

    @Override public void onStart()
	{
		super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);
		// serviceBinding blocks a second bindService between the bind call and onServiceConnected.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev542436.app514676.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev542436.app514676.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

        // Receivers are registered only when their field is null. onStop unregisters and clears
        // them, so each start registers each receiver once.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev542436.app514676.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev542436.app514676.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev542436.app514676.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev542436.app514676.Radio252359.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev542436.app514676.Radio252359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev542436.app514676.Radio252359.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev542436.app514676.Radio252359.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev542436.app514676.Radio252359.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Before the service connects this does nothing, and onServiceConnected repeats the sync.
		syncPlaybackUi();
	}

    @Override public void onStop()
	{
		super.onStop();

        // Skips saving when the manager is already saving, so two saves of the same file are not
        // queued.
        if (playlistExpandable && !Radio252359_PlaylistManager.isSaving(this))
            savePlaylist();
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (blinkController != null)
		{
			blinkController.stop();
		}

		// Unbinding clears both flags so the next onStart binds again.
		if (serviceBound)
		{
		    unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
        
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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

		// Stops the progress updater, drops the cached title and seek bar views so they are found
		// again later, and ends any refresh progress.
		if (timeCurrentView != null)
		{
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Untitled items use the URI alone. Titled items add a bracket of album, artist and year,
	 * skipping empty parts, then the URI for remote items. Example: title "Live Set", artist
	 * "Band", no album or year, remote URI "u" gives "Live Set (Band) u" inside the listening_to
	 * string. A null item formats an empty string.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
    {
        String nowPlayingMessage = "";
        if (audioItem != null)
        {
		    String nowPlayingText;
            String title = audioItem.title;
            if (title == null || title.length() == 0)
            {
                String url = audioItem.uri;
                if (url != null && url.length() > 0)
                	nowPlayingText = audioItem.uri;
                else
                	nowPlayingText = "";
            }
            else
            {
                nowPlayingText = title;
                
                String album = audioItem.album;
                String artist = audioItem.artist;
                String detail = audioItem.year;
                
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasDetail = (detail != null && detail.length() > 0);
                
                if (hasAlbum || hasArtist || hasDetail)
                {
                	nowPlayingText += " (";
                	if (hasAlbum)
                	{
                		nowPlayingText += album;
                		if (hasArtist)
                    		nowPlayingText += ", " + artist;
                		if (hasDetail)
                    		nowPlayingText += ", " + detail;
                	}
                	else if (hasArtist)
                	{
                		nowPlayingText += artist;
                		if (hasDetail)
                    		nowPlayingText += ", " + detail;
                	}
                	else if (hasDetail)
                		nowPlayingText += detail;
                	nowPlayingText += ")";
                }
                if (audioItem.isRemote())
                	nowPlayingText = (nowPlayingText.length() > 0 ? nowPlayingText + " " : nowPlayingText) + audioItem.uri;
            }
            nowPlayingMessage = nowPlayingText;
        }

		return getString(R.string.listening_to, nowPlayingMessage);
	}	
	
	@Override public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
    private void updateControls(boolean isPlaying)
    {
        // Play and pause swap places. Pause shows only when playing and the service is on this
        // playlist.
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
        playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(ImageButton.GONE);
			else
				playButton.setVisibility(ImageButton.VISIBLE);
		}

        if (pauseButton == null)
        pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(ImageButton.VISIBLE);
			else
				pauseButton.setVisibility(ImageButton.GONE);
		}
    }

    private void showTrackInfo(final AudioItem audioItem, final TrackInfo info)
    {
        // The fetch references are cleared now. The dialog work is posted to the handler, which
        // was created with the activity on the main thread, because the callbacks can arrive from
        // a worker.
        metadataTask = null;
        pendingAudioItem = null;
        if (handler != null)
        {
		    handler.post(new Runnable()
			{
				@Override public void run()
				{
					// The progress dialog closes before the info fields are filled, the scroll is
					// reset and dialog 2 opens.
					removeDialog(3);
					fillTrackInfo(Radio252359.this, audioItem, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(audioItem.uri);
        		}
            });
        }
    }

    /**
     * With stream stats, the title gets two line separators and the server name appended. The
     * description gets five lines: online status, current and unique listeners, peak, max and
     * bitrate. Artist, album and year come from a file's tags, so the dialog hides those rows for a
     * stream. Without stats the Shoutcast row is empty as well.
     */
    static void fillTrackInfo(Radio252359 activity, AudioItem audioItem, TrackInfo info)
    {
		StreamStats metadataDownload = info instanceof StreamStats ? (StreamStats) info : null;
		String description = "";
        // The check against StreamStats.empty() compares references. Passing that empty value, as
        // onPrepareDialog does for a known bad stream, takes the plain-title branch.
        if (metadataDownload != null && metadataDownload != StreamStats.empty())
        {
			String EOL = System.getProperty("line.separator");
            activity.trackInfoTitle = audioItem.title;
            String serverName = metadataDownload.getSongTitle();
            if (serverName.length() > 0)
	            activity.trackInfoTitle += EOL + EOL + serverName;

			description += activity.getString(metadataDownload.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			description += EOL;
            description += activity.getString(R.string.metadata_current_listeners, metadataDownload.currentListeners, metadataDownload.uniqueListeners);
            description += EOL;
            description += activity.getString(R.string.metadata_peak_listeners, metadataDownload.peakListeners);
            description += EOL;
            description += activity.getString(R.string.metadata_max_listeners, metadataDownload.maxListeners);
            description += EOL;
            description += activity.getString(R.string.metadata_bitrate, metadataDownload.bitrate);
        }
        else
        {
            activity.trackInfoTitle = audioItem.title;
        }
        activity.trackInfoShoutcast = description;
        // A null info, as after an asset that fails to open, leaves artist, album and year empty
        // so their rows are hidden.
        activity.trackInfoArtist = info != null ? info.artist : "";
        activity.trackInfoAlbum = info != null ? info.album : "";
        activity.trackInfoYear = info != null ? info.year : "";
        activity.trackInfoDescription = audioItem.description;
    }

    boolean showingTrackInfo;

    @Override protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Each row's heading, line and text are shown only for a non-empty value and set to GONE
		// otherwise. The title falls back to the no-title string.
		if ( id == 2 && showingTrackInfo && trackInfoView != null )
		{
			TextView view;

			view = (TextView)trackInfoView.findViewById(R.id.title_text);
			if ( view != null )
				view.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					view = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if ( view != null ) {
					view.setText(trackInfoArtist);
					view.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if ( view != null )
					view.setVisibility(View.GONE);
			}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					view = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if ( view != null ) {
					view.setText(trackInfoAlbum);
					view.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if ( view != null )
					view.setVisibility(View.GONE);
			}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					view = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if ( view != null ) {
					view.setText(trackInfoYear);
					view.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if ( view != null )
					view.setVisibility(View.GONE);
			}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if ( view != null ) {
					view.setText(trackInfoShoutcast);
					view.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if ( view != null )
					view.setVisibility(View.GONE);
			}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					view = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if ( view != null ) {
					view.setText(trackInfoDescription);
					view.setVisibility(View.VISIBLE);

					final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scroll != null)
					{
						// The scroll is applied in a posted runnable, after the text has been laid
						// out, so the saved offset is not cut short.
						scroll.post(new Runnable()
						{
							@Override
							public void run()
							{
								scroll.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if ( view != null )
					view.setVisibility(View.GONE);
			}
        }
		else if ( id == 3 )
		{
			final AudioItem audioItem = pendingAudioItem;
			if ( audioItem != null )
			{
	            // For live streams, a URI not recorded as bad starts a stats fetch, and one
	            // recorded as bad shows empty stats at once. On an I/O or parse error the URI is
	            // recorded, the progress dialog closes and a toast explains the failure.
	            if ( audioItem.type.isLiveStream())
	            {
	                if (isNewBadHtml(audioItem.uri))
                    {
                        pendingAudioItem = audioItem;
                        StreamInfoTask2.DownloadListener2 callback = new StreamInfoTask2.DownloadListener2(){@Override public void onStreamStats(StreamStats info){showTrackInfo(audioItem, info);}
                            @Override public void onError(String uri, int code){if (code == StreamInfoTask2.ERROR_IO || code == StreamInfoTask2.ERROR_PARSE) lastBadHtml = uri; metadataTask = null; pendingAudioItem = null; removeDialog(3); Toast.makeText(Radio252359.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();}};
                        StreamInfoTask2 streamTask = new StreamInfoTask2(callback);
                        metadataTask = streamTask;
                        streamTask.execute(new String[] { audioItem.uri });
                    }
	                else
	                    showTrackInfo(audioItem, StreamStats.empty());
	            }
	            else
	            {
                    // For files the item stays pending while the fetch runs, so
                    // onSaveInstanceState can store it. Assets are read through an
                    // AssetFileDescriptor, and other URIs go to StreamInfoTask.
                    pendingAudioItem = audioItem;
                    TrackInfoListener callback = new TrackInfoListener(){@Override public void onTrackInfo(TrackInfo info){showTrackInfo(audioItem, info);}};
			        if ( audioItem.isAsset() )
	                {
	                    AssetInfoTask assetTask = new AssetInfoTask(callback);
	                    metadataTask = assetTask;
	                    try
	                    {
							String url = audioItem.uri;
							// A non-empty folder is prefixed to the asset path. Example: folder
							// "radio" and URI "a.mp3" give "radio/a.mp3".
							String folder = playlist != null ? playlist.folder : null;
							if ( folder != null )
							{
								if ( !"".equals(folder) )
									url = folder + "/" + url;
							}
	                        AssetFileDescriptor fd = getAssets().openFd(url);
	                        assetTask.execute(new AssetFileDescriptor[] { fd });
	                    }
	                    catch (IOException e)
	                    {
	                        // If the asset cannot be opened, the dialog still opens, showing the
	                        // title and description only.
	                        e.printStackTrace();
	                        metadataTask = null;
	                        pendingAudioItem = null;
	                        if (handler != null)
	                        {
	                            handler.post(new Runnable()
								{
									@Override public void run()
									{
										removeDialog(3);
			        					fillTrackInfo(Radio252359.this, audioItem, null);
										trackInfoScrollY = 0;
			        					showingTrackInfo = true;
			        					showDialog(2);
			        				}
			    				});
	                        }
	                    }
			        }
			        else
			        {
                        StreamInfoTask infoTask = new StreamInfoTask(callback);
                        metadataTask = infoTask;
                        infoTask.execute(new String[] { audioItem.uri });
			        }
	            }
			}
			else
			{
                // With no pending item the progress dialog is simply closed.
                if (handler != null)
                {
	                handler.post(new Runnable()
					{
						@Override public void run()
						{
	                        removeDialog(3);
	                    }
	                });
                }
			}
		}
	}

	@Override protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		case 2:
			// The inflated view is kept in trackInfoView because onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll offset. OK and cancel both clear
			// showingTrackInfo.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener()
				{
					@Override public void onClick(DialogInterface dialog, int whichButton)
					{
						showingTrackInfo = false;
					}})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }})
				.create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops a running fetch and removes the dialog, so the next showDialog(3)
			// builds a fresh dialog and onPrepareDialog starts a new fetch.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override public void onCancel(DialogInterface dialog)
                {
                    if (metadataTask != null)
                    {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingAudioItem = null;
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
	 * Sets the mode on the service and the local playlist, then stores its name under REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String modeName)
	{        
        if (audioService != null)
        	audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        
        SharedPreferences persistedState;
        persistedState = getPrefs();
        if (persistedState != null)
        {
            SharedPreferences.Editor editor = persistedState.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        
		if ( modeName != null && modeName.length() > 0 )
			showToast(modeName);
	}
    
	private SharedPreferences getPrefs()
	{
		// One preferences file holds both the shuffle and repeat modes.
		return getSharedPreferences("com.mivorio.dev542436.app514676.AudioActivity", MODE_PRIVATE);
	}

	private ShuffleMode getPlaylistMode()
	{
        ShuffleMode shuffleMode;
        shuffleMode = null;
        
        if ( shuffleMode == null )
        {
            // The mode comes from the local playlist, then the service, and defaults to
            // SEQUENTIAL.
            if ( playlist != null )
                shuffleMode = playlist.shuffleMode;
            else if ( audioService != null )
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        
        return shuffleMode;
	}

	@Override protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override protected void onToolbarSwatchReady(int primary, int foreground)
	{
		// A primary of -1 leaves the controls background alone. The foreground goes to
		// applyThemeColors, where -1 selects the theme text color.
		if (primary != -1)
		{
			toolbarColor = primary;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(foreground);
	}
	
	@Override protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private LocalBroadcastManager broadcastManager;
	private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView trackTitleView;

	private Playlist playlist;

	private void setTimeText(String text)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	private void setTrackTitle(String title)
	{
		// statusText is recorded even when no title view exists, so the text survives recreation.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

    /**
     * Track index from the launch intent, or -1 for none. refreshList or onServiceConnected
     * consumes it once.
     */
    private int autoPlayTrack = -1;

	private void showRefreshAction()
	{
		// Without a menu item yet, only the request is recorded, for onCreateOptionsMenu to
		// replay.
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction()
	{
		// Also clears any deferred request, so a later menu build does not start the progress.
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenReady = false;
	}
}
